/*
 * A scheduled thread pool that also reports to Espresso as an idling resource, so tests wait while
 * any worker is running or any task is queued. It registers itself with the IdlingRegistry on
 * construction and unregisters once terminated. Idle transitions are signalled both when Espresso
 * polls isIdleNow and when the last running task finishes in afterExecute.
 */
package dev.specto.android.core.internal.concurrency

import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory

internal class IdlingScheduledThreadPoolExecutor(
    private val resourceName: String,
    corePoolSize: Int,
    threadFactory: ThreadFactory,
    rejectedExecutionHandler: RejectedExecutionHandler,
    exceptionHandler: Thread.UncaughtExceptionHandler,
) : ExceptionHandlingScheduledThreadPoolExecutor(
    corePoolSize,
    threadFactory,
    rejectedExecutionHandler,
    exceptionHandler
),
    IdlingResource {

    private var idleTransitionCallback: IdlingResource.ResourceCallback? = null

    init {
        // Cancelled scheduled tasks are removed from the queue at once; otherwise a cancelled
        // delayed task would keep the queue non-empty and the resource would never report idle.
        removeOnCancelPolicy = true
        IdlingRegistry.getInstance().register(this)
    }

    override fun getName(): String = resourceName

    override fun isIdleNow(): Boolean {
        // A delayed task still waiting in the queue counts as busy, even though no worker is
        // active.
        val idle = activeCount == 0 && queue.isEmpty()
        if (idle) {
            idleTransitionCallback?.onTransitionToIdle()
        }
        return idle
    }

    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {
        idleTransitionCallback = callback
    }

    override fun afterExecute(runnable: Runnable?, throwable: Throwable?) {
        // The worker running afterExecute still counts as active.
        if (idleTransitionCallback != null && activeCount == 1 && queue.isEmpty()) {
            idleTransitionCallback?.onTransitionToIdle()
        }
    }

    override fun terminated() {
        super.terminated()
        // Unregistering after termination stops Espresso from polling a pool that can no longer
        // run work.
        IdlingRegistry.getInstance().unregister(this)
    }
}
