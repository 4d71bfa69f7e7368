package dev.specto.android.core.internal.errorhandling

import dev.specto.android.core.Specto
import dev.specto.android.core.internal.controller.Controller
import dev.specto.belay.BaseReturn
import dev.specto.belay.ExpectationException

/**
 * When an expectation fails, the [Controller] is disabled with the failure's message before
 * the failure is handled by [BaseReturn].
 */
class DisableControllerAndReturn<out T>(
    value: T,
    block: ((ExpectationException) -> Unit)? = null
) : BaseReturn<T>(value, block) {

    private val controller by Specto.graph::controller

    /**
     * super.handleFail returns Nothing, so the controller must be disabled first or that step
     * would never run.
     */
    override fun handleFail(exception: ExpectationException): Nothing {
        controller.disable(exception.message)
        super.handleFail(exception)
    }
}
