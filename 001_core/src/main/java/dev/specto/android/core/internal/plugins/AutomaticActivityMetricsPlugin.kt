package dev.specto.android.core.internal.plugins

import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.belay.Return
import dev.specto.proto.AndroidStartupGenerated.AndroidAutomaticActivityMetrics
import dev.specto.proto.AndroidStartupGenerated.AndroidAutomaticTraceEvent
import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import dev.specto.proto.EntryGenerated.Entry

internal class AutomaticActivityMetricsPlugin : SimplePlugin(Entry.Type.ANDROID_AUTOMATIC_TRACE) {
    /**
     * Enabled for every configuration. Entries come only from logActivityMetrics, not from the
     * trace lifecycle.
     */
    override fun shouldEnable(configuration: TraceConfiguration) =
        true

    override fun onStart(configuration: TraceConfiguration) {
        // We don't actually do any logging here, so no need to run logic.
    }

    override fun onEnd() {
        // We don't actually do any logging here, so no need to run logic.
    }

    override fun onAbort() {
        // We don't actually do any logging here, so no need to run logic.
    }

    fun logActivityMetrics(
        startElapsedRealtimeNs: Long,
        endElapsedRealtimeNs: Long,
        events: List<AndroidAutomaticTraceEvent>
    ) {
        expect(Return) {
            logEntry {
                setAndroidAutomaticActivityMetrics(
                    AndroidAutomaticActivityMetrics.newBuilder()
                        .setActivityStartElapsedRealtimeNs(startElapsedRealtimeNs)
                        .setActivityEndElapsedRealtimeNs(endElapsedRealtimeNs)
                        .addAllStartupEvents(events)
                )
            }
        }
    }
}
