/*
 * A coroutine exception handler that disables the lazily resolved Controller for any uncaught
 * coroutine exception.
 */
package dev.specto.android.core.internal.errorhandling

import dev.specto.android.core.internal.controller.Controller
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class DisablingCoroutineExceptionHandler(
    private val controller: Lazy<Controller>
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The reason passed to disable is the exception's toString, which holds its class name and
        // message.
        controller.value.disable("$exception")
    }
}
