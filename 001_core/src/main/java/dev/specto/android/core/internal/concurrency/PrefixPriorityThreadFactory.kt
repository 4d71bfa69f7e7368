/*
 * Creates threads from the default thread factory, adds a fixed prefix to their names, and has
 * each thread set its own Android priority before it runs its task.
 */
package dev.specto.android.core.internal.concurrency

import android.os.Process
import dev.specto.android.core.internal.errorhandling.expect
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * A custom thread factory that offers:
 * - Rename threads
 * - Set thread priority
 */
class PrefixPriorityThreadFactory(
    private val prefix: String,
    private val priority: Int
) : ThreadFactory {

    private val factory: ThreadFactory = Executors.defaultThreadFactory()
    override fun newThread(runnable: Runnable): Thread {
        val thread = factory.newThread {
            try {
                // The priority is set inside the thread's own body because
                // Process.setThreadPriority applies to the calling thread.
                Process.setThreadPriority(priority)
            } catch (exception: IllegalArgumentException) {
                expect.fail<Nothing>("Failed to set a thread's priority", exception)
            }

            runnable.run()
        }
        // For example, prefix "io-" on the default name "pool-1-thread-2" gives
        // "io-pool-1-thread-2".
        thread.name = prefix + thread.name

        return thread
    }
}
