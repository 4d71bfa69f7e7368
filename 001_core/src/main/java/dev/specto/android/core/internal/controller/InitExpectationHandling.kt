package dev.specto.android.core.internal.controller

import dev.specto.belay.ExpectationException
import dev.specto.belay.GlobalExpectationHandler

/**
 * Writes each failed expectation to the SDK's log as critical, which uploads the log.
 */
internal class InitExpectationHandling(private val controller: Controller) : GlobalExpectationHandler() {
    override fun handleFail(exception: ExpectationException) {
        if (controller.logExpectationExceptions) {
            controller.logManager.critical("Expectation failed: ${exception.message}${exception.cause?.let { " ($it)" }.orEmpty()}")
        }
    }
}
