package dev.specto.android.core.internal.controller

import dev.specto.android.core.internal.ApplicationData
import dev.specto.android.core.internal.interactions.AutomaticInteractionTraceManager
import dev.specto.android.core.internal.interactions.InteractionTraceManager
import dev.specto.android.core.internal.interactions.StartupTraceManager
import dev.specto.android.core.internal.logging.LogManager

/**
 * Holds the SDK's trace managers and turns the SDK on and off.
 */
internal interface Controller {
    val appData: ApplicationData
    val logManager: LogManager
    val initializationCrashDetector: InitializationCrashDetector
    val interactionTraceManager: InteractionTraceManager
    val startupTraceManager: StartupTraceManager
    val automaticInteractionTraceManager: AutomaticInteractionTraceManager

    /**
     * Whether failed expectations are written to the SDK's log.
     */
    var logExpectationExceptions: Boolean

    /**
     * Hands the stored global configuration to the native side and fetches the remote one.
     */
    fun initGlobalConfiguration()

    /**
     * Turns the SDK off for the rest of the process.
     */
    fun disable(message: String?)
}
