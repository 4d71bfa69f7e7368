/*
 * Wraps the JDK default thread factory and prepends a fixed prefix to each thread name, e.g.
 * "dev.specto-" turns "pool-1-thread-1" into "dev.specto-pool-1-thread-1".
 */
package dev.specto.android.core.internal.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

internal class PrefixThreadFactory(private val prefix: String) : ThreadFactory {

    private val factory = Executors.defaultThreadFactory()

    override fun newThread(runnable: Runnable): Thread {
        val thread = factory.newThread(runnable)
        thread.name = "$prefix${thread.name}"
        return thread
    }
}
