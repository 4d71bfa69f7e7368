package dev.specto.android.core.internal.controller

import dev.specto.belay.ExpectationException
import kotlin.jvm.internal.Ref

/**
 * Runs when initialization fails: unless the failure left it [initialized], the SDK is turned off.
 */
internal class InitCallback(
    private val controller: Controller,
    private val initialized: Ref.BooleanRef,
) : (ExpectationException) -> Unit {
    override fun invoke(exception: ExpectationException) {
        if (!initialized.element) {
            controller.disable(exception.message)
        }
    }
}
