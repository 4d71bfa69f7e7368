package dev.specto.android.core.internal.lifecycle

import android.app.Application
import dev.specto.android.core.internal.traces.ApiCallMeta
import dev.specto.android.core.internal.traces.ApiCallMetaCollector
import dev.specto.proto.AndroidStartupGenerated.AndroidAutomaticTraceEvent

internal class AutomaticActivityTracker(
  private val application: Application,
  private val apiCallMetaCollector: ApiCallMetaCollector,
) {
  private var callback: AutomaticActivityTrackerCallback? = null

  /**
   * Registers the lifecycle callback with [listener] and starts the app start trace, which lasts
   * until [markStartupCompleteAndEnd].
   */
  fun start(meta: ApiCallMeta, listener: TraceListener) {
    val callback = AutomaticActivityTrackerCallback(application, apiCallMetaCollector)
    callback.traceListeners.add(listener)
    this.callback = callback
    application.registerActivityLifecycleCallbacks(callback)
    callback.onTraceStart(TRACE_TYPE_APP_STARTED, activityName = "", meta = meta)
  }

  fun markStartupCompleteAndEnd(meta: ApiCallMeta) {
    callback?.endTrace(meta)
  }

  /**
   * Receives trace starts, each with its TRACE_TYPE_* and an elapsed-realtime timestamp, and trace
   * ends with their events.
   */
  interface TraceListener {
    fun onTraceStart(
      meta: ApiCallMeta,
      traceType: Int,
      activityName: String,
      traceElapsedRealtimeNs: Long
    )

    fun onTraceEnd(meta: ApiCallMeta, events: List<AndroidAutomaticTraceEvent>)
  }
}
