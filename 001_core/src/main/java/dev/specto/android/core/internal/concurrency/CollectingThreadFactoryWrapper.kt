/*
 * Delegates thread creation and records every created thread in the caller-supplied collection.
 */
package dev.specto.android.core.internal.concurrency

import java.util.concurrent.ThreadFactory

internal class CollectingThreadFactoryWrapper(
    private val threadFactory: ThreadFactory,
    private val threads: MutableCollection<Thread>
) : ThreadFactory {

    override fun newThread(runnable: Runnable): Thread = threadFactory.newThread(runnable).also { threads.add(it) }
}
