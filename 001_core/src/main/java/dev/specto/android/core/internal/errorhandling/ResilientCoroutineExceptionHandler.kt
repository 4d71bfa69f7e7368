/*
 * Coroutine exception handler that rethrows ResilientExceptions whose level requires throwing and
 * otherwise logs the error and passes it to an optional callback.
 */
package dev.specto.android.core.internal.errorhandling

import dev.specto.resilient.ResilientException
import dev.specto.resilient.debug
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Registered under the CoroutineExceptionHandler key, so adding it to a coroutine context makes it
 * that context's handler.
 */
internal class ResilientCoroutineExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    ExceptionHandler {

    /**
     * When null, swallowed exceptions are only logged.
     */
    var onExceptionSwallow: ((Throwable) -> Unit)? = null

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        handleException(exception)
    }

    fun handleException(exception: Throwable) {
        if (exception is ResilientException && exception.level.shouldThrow()) {
            throw exception
        }
        debug("Uncaught exception", exception)
        onExceptionSwallow?.invoke(exception)
    }
}
