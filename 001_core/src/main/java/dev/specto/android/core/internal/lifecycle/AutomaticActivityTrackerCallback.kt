/*
 * Turns Activity lifecycle callbacks into automatic traces: it opens a trace when none is active,
 * records timestamped events relative to the trace start, and hands the event list to listeners
 * when the trace ends. Counters of created and started activities decide the trace type and when
 * the last created Activity has gone. When the platform does not deliver pre/post callbacks, the
 * main callbacks invoke them, and paired flags stop each post callback from running twice. Every
 * trace that is not an app-start trace ends once 10 seconds have passed. This is checked from the
 * pre/post callbacks and from a delayed check posted after resume.
 */
package dev.specto.android.core.internal.lifecycle

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.SystemClock

import androidx.annotation.VisibleForTesting

import dev.specto.android.core.Specto
import dev.specto.android.core.internal.graph.graph
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.traces.ApiCallMeta
import dev.specto.android.core.internal.traces.ApiCallMetaCollector
import dev.specto.proto.AndroidStartupGenerated.AndroidAutomaticTraceEvent

import java.util.LinkedList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Trace types passed to listeners; the unknown value is only held before the first trace starts.
 */
private const val TRACE_TYPE_UNKNOWN = -1
internal const val TRACE_TYPE_APP_STARTED = 0
private const val TRACE_TYPE_ACTIVITY_CREATED = 1
private const val TRACE_TYPE_ACTIVITY_STARTED = 2
internal const val TRACE_TYPE_ACTIVITY_OTHER = 3

/**
 * Automatic tracer driven by the Activity lifecycle.
 *
 * A trace starts when an Activity is created or started while no trace is active, and ends
 * after a 10 second timeout or when the last created Activity finishes.
 */
@VisibleForTesting
internal class AutomaticActivityTrackerCallback(
  private val application: Application,
  private val apiCallMetaCollector: ApiCallMetaCollector,
) : Application.ActivityLifecycleCallbacks {
  /**
   * Holds how many Activities exist; when a trace starts from a create or start, it is overwritten
   * with the platform's count of activities in this app's tasks.
   */
  private var createdActivitiesCount = AtomicInteger(0)
  private var startedActivitiesCount = AtomicInteger(0)

  /**
   * Gate which callbacks may open a trace; a pre-create clears the start gate, so the start of
   * that same Activity does not open a second trace.
   */
  private var shouldTrackActivityCreate = true
  private var shouldTrackActivityStart = true

  private var isTraceActive = false
  /**
   * Zero while idle; the delayed timeout check also compares it to tell whether the same trace is
   * still running.
   */
  private var traceStartElapsedRealtimeNs = 0L

  private val events = LinkedList<AndroidAutomaticTraceEvent>()

  private var traceType = TRACE_TYPE_UNKNOWN

  var traceListeners =
    mutableListOf<AutomaticActivityTracker.TraceListener>()

  /**
   * Each flag pairs a main callback with its pre/post counterpart, to detect whether the platform
   * delivered the pre/post call.
   */
  private var onActivityPreCreatedCalled: Boolean = false
  private var onActivityPreStartedCalled: Boolean = false
  /**
   * Set once the fallback path is seen, and never reset, so later resume, stop and destroy
   * callbacks also drive their post counterparts.
   */
  private var prePostMethodsNotCalled: Boolean = false
  private var onActivityPostResumedCalled: Boolean = false
  private var onActivityPostStoppedCalled: Boolean = false
  private var onActivityPostDestroyedCalled: Boolean = false

  override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
    onActivityPreCreatedCalled = true
    val activityName = getActivityName(activity)
    // Value before the increment; 0 means no other created Activity is being tracked.
    val createdActivitiesCount = createdActivitiesCount.getAndIncrement()

    if (shouldTrackActivityCreate && !isTraceActive) {
      // The first Activity gives an ACTIVITY_CREATED trace; any later one, with the count at 1 or
      // more, gives ACTIVITY_OTHER.
      if (createdActivitiesCount == 0) {
        onTraceStart(TRACE_TYPE_ACTIVITY_CREATED, activityName, meta = null)
        /**
         * Correcting the created pending activities number.
         */
        this.createdActivitiesCount.set(getCurrentActivityNumber())
      } else {
        onTraceStart(TRACE_TYPE_ACTIVITY_OTHER, activityName, meta = null)
      }
    }

    addEvent(activityName, AndroidAutomaticTraceEvent.Type.ACTIVITY_PRECREATED)

    shouldTrackActivityStart = false
    shouldTrackActivityCreate = true

    endTraceIfTimeout()
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    // We check if the onActivityPreCreated has been called or not through Application.onActivityPreCreated.
    if (!onActivityPreCreatedCalled) {
      // The pre/post callbacks are not delivered, so they are invoked from the main callbacks instead.
      onActivityPreCreated(activity, savedInstanceState)
      prePostMethodsNotCalled = true
    }
    // Reset, so the next creation detects again whether the pre callback arrived.
    onActivityPreCreatedCalled = false
  }

  override fun onActivityPreStarted(activity: Activity) {
    onActivityPreStartedCalled = true
    val activityName = getActivityName(activity)
    val startedActivitiesCount = startedActivitiesCount.getAndIncrement()

    // Only the first start, coming from the background, opens a trace, and only if no pre-create
    // just disabled start tracking.
    if (startedActivitiesCount == 0 && shouldTrackActivityStart && !isTraceActive) {
      createdActivitiesCount.set(getCurrentActivityNumber())
      onTraceStart(TRACE_TYPE_ACTIVITY_STARTED, activityName, meta = null)
    }

    addEvent(activityName, AndroidAutomaticTraceEvent.Type.ACTIVITY_PRESTARTED)
    shouldTrackActivityCreate = true
    shouldTrackActivityStart = true

    endTraceIfTimeout()
  }

  override fun onActivityStarted(activity: Activity) {
    // We check if the onActivityPreStarted has been called or not through Application.onActivityPreStarted.
    if (!onActivityPreStartedCalled) {
      // The pre/post callbacks are not delivered, so they are invoked from the main callbacks instead.
      prePostMethodsNotCalled = true
      onActivityPreStarted(activity)
    }
    onActivityPreStartedCalled = false
  }

  override fun onActivityPostStarted(activity: Activity) {
    // no-op.
  }

  override fun onActivityResumed(activity: Activity) {
    // Cleared first, then set after the manual call, so that a platform onActivityPostResumed that
    // still arrives returns early instead of recording twice.
    onActivityPostResumedCalled = false

    if (prePostMethodsNotCalled) {
      onActivityPostResumed(activity)
      onActivityPostResumedCalled = true
    }
  }

  override fun onActivityPostResumed(activity: Activity) {
    if (onActivityPostResumedCalled) {
      onActivityPostResumedCalled = false
      return
    }
    endTraceIfTimeout()
    if (!isTraceActive) {
      return
    }

    // Ignore duplicate FIRST_DRAWN events.
    if (events.lastOrNull()?.type == AndroidAutomaticTraceEvent.Type.ACTIVITY_FIRST_DRAWN) {
      return
    }

    // The posted runnable runs later on the view's message queue, so the event is recorded after
    // the resume work rather than at resume time.
    activity.window.decorView.post {
      addEvent(
        activityName = getActivityName(activity),
        type = AndroidAutomaticTraceEvent.Type.ACTIVITY_FIRST_DRAWN,
      )
    }

    // Check for the timeout once it would be reached, unless another trace has started meanwhile.
    val currentStartTime = traceStartElapsedRealtimeNs
    val elapsedDurationNs = SystemClock.elapsedRealtimeNanos() - traceStartElapsedRealtimeNs
    // Example: a trace started 3 s ago leaves 7 s, so the check is posted 7000 ms later.
    val remainingDurationNs = TimeUnit.SECONDS.toNanos(10) - elapsedDurationNs

    activity.window.decorView
      .postDelayed(
        {
          // A different start time means this trace has already ended and another has begun, so
          // the check is skipped.
          if (currentStartTime == traceStartElapsedRealtimeNs) {
            endTraceIfTimeout()
          }
        },
        TimeUnit.NANOSECONDS.toMillis(remainingDurationNs),
      )
  }

  override fun onActivityPaused(activity: Activity) {
    // no-op.
  }

  override fun onActivityStopped(activity: Activity) {
    onActivityPostStoppedCalled = false

    if (prePostMethodsNotCalled) {
      onActivityPostStopped(activity)
      onActivityPostStoppedCalled = true
    }
  }

  override fun onActivityPostStopped(activity: Activity) {
    if (onActivityPostStoppedCalled) {
      onActivityPostStoppedCalled = false
      return
    }
    // Decremented before any early return, so the count stays right even when no trace is active.
    startedActivitiesCount.decrementAndGet()

    endTraceIfTimeout()

    if (!isTraceActive) {
      return
    }
    addEvent(
      activityName = getActivityName(activity),
      type = AndroidAutomaticTraceEvent.Type.ACTIVITY_STOP,
    )
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    // no-op.
  }

  override fun onActivityDestroyed(activity: Activity) {
    onActivityPostDestroyedCalled = false

    if (prePostMethodsNotCalled) {
      onActivityPostDestroyed(activity)
      onActivityPostDestroyedCalled = true
    }
  }

  override fun onActivityPostDestroyed(activity: Activity) {
    if (onActivityPostDestroyedCalled) {
      onActivityPostDestroyedCalled = false
      return
    }
    // Decremented even when no trace is active, keeping the count in step with destroyed
    // Activities.
    val pendingActivityCount = createdActivitiesCount.decrementAndGet()

    endTraceIfTimeout()
    if (!isTraceActive) {
      return
    }

    // An Activity destroyed without finishing, as on recreation, blocks the next create from
    // opening a trace.
    shouldTrackActivityCreate = activity.isFinishing

    addEvent(
      activityName = getActivityName(activity),
      type = AndroidAutomaticTraceEvent.Type.ACTIVITY_POST_DESTROYED,
    )
    // The last created activity has finished, so the trace is over.
    if (pendingActivityCount == 0 && activity.isFinishing) {
      endTrace(meta = null)
    }
  }

  /**
   * Return the number of activities in this app's tasks, at least 1.
   */
  @VisibleForTesting
  internal fun getCurrentActivityNumber(): Int {
    val activityManager = application.getSystemService(
      Context.ACTIVITY_SERVICE,
    ) as ActivityManager
    var numbersOfActivities = 0
    // From M, the app's own tasks are read; earlier, up to 100 running tasks are filtered by this
    // package name.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      for (task in activityManager.appTasks) {
        numbersOfActivities += task.taskInfo.numActivities
      }
    } else {
      val runningTasks = activityManager.getRunningTasks(100)
      val tasksInfo = ArrayList<ActivityManager.RunningTaskInfo>()
      for (task in runningTasks) {
        val taskPackageName =
          task.baseActivity?.packageName ?: task.topActivity?.packageName
        if (taskPackageName == application.packageName) {
          tasksInfo.add(task)
        }
      }
      for (taskInfo in tasksInfo) {
        numbersOfActivities += taskInfo.numActivities
      }
    }
    // Never below 1, because the caller is itself an Activity being created or started.
    return numbersOfActivities.coerceAtLeast(1)
  }

  internal fun onTraceStart(traceType: Int, activityName: String, meta: ApiCallMeta?) {
    // No automatic trace starts while one is active or while an interaction trace is running.
    if (isTraceActive ||
      graph.controller!!.interactionTraceManager.activeTrace != null
    ) {
      return
    }

    val traceMeta = meta ?: apiCallMetaCollector.collect()
    // Without metadata, no trace starts and all state stays unchanged.
    if (traceMeta == null) {
      return
    }

    isTraceActive = true
    // App-start traces count from class load, not from the callback time.
    traceStartElapsedRealtimeNs = if (traceType == TRACE_TYPE_APP_STARTED) {
      Specto.classLoadElapsedRealtimeNs
    } else {
      SystemClock.elapsedRealtimeNanos()
    }
    this.traceType = traceType
    // Captured locally, so listeners on the tracing thread get this trace's start time even if the
    // field changes first.
    val startElapsedRealtimeNs = traceStartElapsedRealtimeNs
    nullableGraph?.executors?.runOnTracingThread {
      traceListeners.forEach { listener ->
        listener.onTraceStart(traceMeta, traceType, activityName, startElapsedRealtimeNs)
      }
    }
  }

  internal fun endTrace(meta: ApiCallMeta?) {
    if (!isTraceActive) {
      return
    }
    // Cleared first, so callbacks arriving during the listener dispatch see no active trace.
    isTraceActive = false
    val traceMeta = meta ?: apiCallMetaCollector.collect() ?: return
    // A copy is handed to listeners, so clearing the list here does not change what they receive.
    val traceEvents = events.toMutableList()
    traceStartElapsedRealtimeNs = 0
    events.clear()
    nullableGraph?.executors?.runOnTracingThread {
      traceListeners.forEach { listener ->
        listener.onTraceEnd(traceMeta, traceEvents)
      }
    }
    // Both gates reopen, so the next create or first start can begin a new trace.
    shouldTrackActivityStart = true
    shouldTrackActivityCreate = true
  }

  /**
   * End the trace once it has run for 10 seconds or more, unless it is an app start trace.
   */
  private fun endTraceIfTimeout() {
    if (!isTraceActive) {
      return
    }

    // App-start traces never time out here; they end only through endTrace.
    if (traceType == TRACE_TYPE_APP_STARTED) {
      return
    }

    val timeoutDurationNs = TimeUnit.SECONDS.toNanos(10)
    val elapsedDurationNs = SystemClock.elapsedRealtimeNanos() - traceStartElapsedRealtimeNs
    // Example: a trace started at 1.0 s is ended by a callback at 11.2 s, since 10.2 s is at least
    // 10 s.
    if (elapsedDurationNs >= timeoutDurationNs) {
      endTrace(meta = null)
    }
  }

  private fun addEvent(
    activityName: String,
    type: AndroidAutomaticTraceEvent.Type,
  ) {
    // An event outside a trace would be reported in the next one, against a stale start time.
    if (!isTraceActive) {
      return
    }
    events.addLast(
      AndroidAutomaticTraceEvent.newBuilder()
        .setType(type)
        .setActivityName(activityName)
        .setTimestampNs(SystemClock.elapsedRealtimeNanos() - traceStartElapsedRealtimeNs)
        .build(),
    )
  }

  /**
   * The simple class name, such as MainActivity for com.example.MainActivity.
   */
  private fun getActivityName(activity: Activity): String = activity.componentName.className.substringAfterLast('.')
}
