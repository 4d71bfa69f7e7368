/*
 * Wraps another factory so that each new thread sets its own Android priority as its first step,
 * before running the given task.
 */
package dev.specto.android.core.internal.concurrency

import android.os.Process
import java.util.concurrent.ThreadFactory

internal class PriorityThreadFactoryWrapper(
    private val threadFactory: ThreadFactory,
    private val priority: Int,
) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        return threadFactory.newThread {
            try {
                // Process.setThreadPriority acts on the calling thread, so it must run inside the
                // new thread rather than when the thread is created.
                Process.setThreadPriority(priority)
            } catch (e: IllegalArgumentException) {
                // Invalid priority: keep the thread's current priority
            }
            runnable.run()
        }
    }
}
