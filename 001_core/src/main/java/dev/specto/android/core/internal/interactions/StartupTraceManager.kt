/*
 * Starts the startup trace dated from the SDK's class load, and notes whether it actually became
 * the active trace. The inner tracker ends it once, and only if so.
 */
package dev.specto.android.core.internal.interactions

import dev.specto.android.core.Specto
import dev.specto.android.core.internal.traces.ApiCallMeta

/**
 * Traces the app's startup, from when the SDK's class was loaded until
 * [dev.specto.android.core.Specto.markAppStartupComplete].
 */
internal class StartupTraceManager(
    private val lazyInteractionTraceManager: Lazy<InteractionTraceManager>,
    private val traceStartup: Boolean,
) {
    val startupActivityTracker = StartupActivityTracker()

    fun start(meta: ApiCallMeta) {
        if (!traceStartup) {
            return
        }
        // The timestamp is replaced by the class-load time; the caller's thread is kept.
        lazyInteractionTraceManager.value.startTrace(
            STARTUP_TRACE_NAME,
            automaticTrace = true,
            meta = ApiCallMeta(Specto.classLoadElapsedRealtimeNs, meta.threadId),
        )
        // startTrace may refuse quietly, when disabled or another trace is active, so the active
        // trace's name is checked afterwards.
        startupActivityTracker.isStartupTraceActive = lazyInteractionTraceManager.value.activeTrace == STARTUP_TRACE_NAME
    }

    inner class StartupActivityTracker {
        var isStartupTraceActive = false

        /**
         * Ends the startup trace, once.
         */
        fun markStartupCompleteAndEnd(meta: ApiCallMeta) {
            // The flag is cleared before ending, so a second call does nothing.
            if (isStartupTraceActive) {
                isStartupTraceActive = false
                lazyInteractionTraceManager.value.endTrace(STARTUP_TRACE_NAME, meta)
            }
        }
    }

    companion object {
        const val STARTUP_TRACE_NAME = "dev.specto.startup"
    }
}
