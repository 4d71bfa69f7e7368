/*
 * Wraps another factory and sets the given uncaught-exception handler on each thread it returns,
 * so an exception escaping a task reaches that handler.
 */
package dev.specto.android.core.internal.concurrency

import java.util.concurrent.ThreadFactory

internal class UncaughtExceptionHandlerThreadFactoryWrapper(
    private val threadFactory: ThreadFactory,
    private val uncaughtExceptionHandler: Thread.UncaughtExceptionHandler,
) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        return threadFactory.newThread(runnable).apply {
            // The label is needed because inside apply the bare name would refer to the thread's
            // own property.
            uncaughtExceptionHandler = this@UncaughtExceptionHandlerThreadFactoryWrapper.uncaughtExceptionHandler
        }
    }
}
