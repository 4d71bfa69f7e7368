package dev.specto.android.core.internal.interactions

import dev.specto.android.core.internal.ApplicationData
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.errorhandling.isTracingThread
import dev.specto.android.core.internal.lifecycle.AutomaticActivityTracker
import dev.specto.android.core.internal.lifecycle.TRACE_TYPE_ACTIVITY_OTHER
import dev.specto.android.core.internal.plugins.AutomaticActivityMetricsPlugin
import dev.specto.android.core.internal.traces.ApiCallMeta
import dev.specto.proto.AndroidStartupGenerated.AndroidAutomaticTraceEvent

/**
 * Turns AutomaticActivityTracker callbacks into activity interaction traces and logs activity
 * metrics when they end.
 */
internal class AutomaticInteractionTraceManager(
  private val lazyApplicationData: Lazy<ApplicationData>,
  private val lazyInteractionTraceManager: Lazy<InteractionTraceManager>,
  private val lazyAutomaticActivityTracker: Lazy<AutomaticActivityTracker>,
  private val lazyAutomaticActivityMetricsPlugin: Lazy<AutomaticActivityMetricsPlugin>,
  private val isAutomaticTraceEnabled: Boolean
) {

  private val interactionTraceManager: InteractionTraceManager
    get() = lazyInteractionTraceManager.value

  internal val automaticActivityTracker: AutomaticActivityTracker
    get() = lazyAutomaticActivityTracker.value

  private val trackerListener = object : AutomaticActivityTracker.TraceListener {
    override fun onTraceStart(
      meta: ApiCallMeta,
      traceType: Int,
      activityName: String,
      traceElapsedRealtimeNs: Long
    ) {
      // traceElapsedRealtimeNs is a plain var, so both callbacks must run on the tracing thread.
      expect.isTracingThread()

      if (traceType == TRACE_TYPE_ACTIVITY_OTHER) {
        // Record the time for when the resume trace follows the started trace. This will be used
        // to assign a timestamp to the android metrics plugin log message.
        this@AutomaticInteractionTraceManager.traceElapsedRealtimeNs = traceElapsedRealtimeNs

        // Start the automatic trace
        if (isAutomaticTraceEnabled && lazyApplicationData.value.processIsOfForegroundImportance) {
          // onTraceEnd matches on this name prefix, so the two strings must stay in step.
          interactionTraceManager.startTrace("dev.specto.activity_${activityName}",
            automaticTrace = true,
            meta = meta
          )
        }
      }
    }

    override fun onTraceEnd(
      meta: ApiCallMeta,
      events: List<AndroidAutomaticTraceEvent>
    ) {
      expect.isTracingThread()

      // With no active trace, the empty name fails the prefix check below, so nothing is logged or
      // ended.
      val activeTrace = interactionTraceManager.activeTrace.orEmpty()

      // Active traces whose names lack the activity prefix are left running.
      if (isAutomaticTraceEnabled && activeTrace.startsWith("dev.specto.activity")) {
        // The start time is the one recorded by the latest TRACE_TYPE_ACTIVITY_OTHER start, or 0 if
        // none has been recorded.
        lazyAutomaticActivityMetricsPlugin.value.logActivityMetrics(
          startElapsedRealtimeNs = this@AutomaticInteractionTraceManager.traceElapsedRealtimeNs,
          endElapsedRealtimeNs = meta.timestampNs,
          events = events
        )
        interactionTraceManager.endTrace(activeTrace, meta)
      }
    }
  }

  /**
   * Registers the tracker listener with the [AutomaticActivityTracker] when automatic tracing is
   * enabled and the process is of foreground importance.
   */
  fun start(meta: ApiCallMeta) {
    // The listener is only registered here, so when this returns, no automatic traces start or
    // end.
    if (!isAutomaticTraceEnabled || !lazyApplicationData.value.processIsOfForegroundImportance) {
      return
    }

    automaticActivityTracker.start(meta, trackerListener)
  }

  // Elapsed realtime recorded when the resume phase of an activity trace is reported. It is used
  // as the start time of the logged activity metrics.
  private var traceElapsedRealtimeNs = 0L
}
