package dev.specto.android.core.internal

import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.errorhandling.isTracingThread
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.traces.ApiCallMeta

internal class MarkAppStartupCompleteRunnable(private val meta: ApiCallMeta) : Runnable {
    override fun run() {
        nullableGraph?.controller?.let { contr ->
            if (!contr.appData.isMainProcess) {
                val message = "Specto.markAppStartupComplete() can only be called from the main process, was called from process \"" +
                    "${contr.appData.runningAppProcessInfo?.processName}\""

                contr.logManager.warn(message)
                return@let
            }

            isTracingThread(expect)

            // Both trackers receive the same meta, so they end at the same timestamp.
            contr.startupTraceManager.startupActivityTracker.markStartupCompleteAndEnd(meta)
            contr.automaticInteractionTraceManager.automaticActivityTracker.markStartupCompleteAndEnd(meta)
        }
    }
}
