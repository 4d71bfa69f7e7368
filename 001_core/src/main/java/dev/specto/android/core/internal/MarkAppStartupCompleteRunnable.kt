/*
 * Marks app startup complete, only in the main process, for the startup tracker and then the
 * automatic interaction tracker, both with the same meta. In other processes it logs a warning
 * naming the process, which prints null when runningAppProcessInfo is null.
 */
package dev.specto.android.core.internal

import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.errorhandling.isTracingThread
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.traces.ApiCallMeta

internal class MarkAppStartupCompleteRunnable(private val meta: ApiCallMeta) : Runnable {
    override fun run() {
        nullableGraph?.controller?.let { controller ->
            if (!controller.appData.isMainProcess) {
                val message = "Specto.markAppStartupComplete() can only be called from the main process, was called from process \"" +
                    "${controller.appData.runningAppProcessInfo?.processName}\""

                controller.logManager.warn(message)
                // This leaves only the lambda; since nothing follows it, run() ends without
                // touching either tracker.
                return@let
            }

            isTracingThread(expect)

            controller.startupTraceManager.startupActivityTracker.markStartupCompleteAndEnd(meta)
            controller.automaticInteractionTraceManager.automaticActivityTracker.markStartupCompleteAndEnd(meta)
        }
    }
}
