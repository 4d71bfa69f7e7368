package dev.specto.android.core.internal.lifecycle

import dev.specto.android.core.internal.traces.ApiCallMeta
import dev.specto.proto.AndroidStartupGenerated.AndroidAutomaticTraceEvent

internal class AutomaticActivityTracker {

  /**
   * Receives phase starts with an elapsed-realtime timestamp, and trace ends with their events.
   */
  interface TraceListener {
    fun onTraceStart(
      meta: ApiCallMeta,
      phase: Int,
      activityName: String,
      traceElapsedRealtimeNs: Long
    )

    fun onTraceEnd(meta: ApiCallMeta, events: List<AndroidAutomaticTraceEvent>)
  }
}
