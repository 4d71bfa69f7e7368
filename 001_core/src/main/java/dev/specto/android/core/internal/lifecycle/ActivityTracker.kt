package dev.specto.android.core.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.os.Bundle
import dev.specto.android.core.internal.errorhandling.expect

/**
 * Tracks created and visible activities through [ActivityLifecycleCallbacks].
 */
class ActivityTracker(
  private val application: Application
) {

  /**
   * While this is null, started and stopped activities are not recorded.
   */
  private var visibleActivities: MutableSet<Activity>? = mutableSetOf()

  /**
   * The simple class name of the first activity that was created. Note that this does
   * not necessarily indicate that the activity is still active or visible.
   */
  var firstActivityCreatedName: String? = null
    private set

  /**
   * Only created, started and stopped events are handled. The other callbacks do nothing.
   */
  private val callbacks = object : ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
      // This is set only once, so later activities never replace the first name.
      if (firstActivityCreatedName == null) {
        // Only keep the simple class name, without the package.
        firstActivityCreatedName = activity.componentName.className.substringAfterLast('.')
      }
    }

    override fun onActivityStarted(activity: Activity) {
      // Errors go to expect.fail instead of propagating out of the lifecycle callback.
      try {
        visibleActivities?.apply {
          if (!contains(activity)) {
            add(activity)
          }
        }
      } catch (error: Exception) {
        expect.fail("onActivityStarted callback threw an exception", error)
      }
    }

    override fun onActivityStopped(activity: Activity) {
      try {
        visibleActivities?.apply {
          if (contains(activity)) {
            remove(activity)
          }
        }
      } catch (error: Exception) {
        expect.fail("onActivityStopped callback threw an exception", error)
      }
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
  }

  init {
    application.registerActivityLifecycleCallbacks(callbacks)
  }
}
