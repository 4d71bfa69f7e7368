/*
 * Supplies executors for Espresso tests. Each executor is an Espresso idling resource registered
 * under resourceName, so tests can wait until its queued work has drained. Plain executors use
 * Espresso's IdlingThreadPoolExecutor, and scheduled ones use IdlingScheduledThreadPoolExecutor.
 */
package dev.specto.android.core.internal.concurrency

import androidx.test.espresso.idling.concurrent.IdlingThreadPoolExecutor
import java.lang.Thread.UncaughtExceptionHandler
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

internal class IdlingExecutorServiceProvider : ExecutorServiceProvider {
    /**
     * Sizes the pool like the default provider: a fixed size with an unbounded queue.
     */
    override fun newExecutor(
        resourceName: String,
        threadFactory: ThreadFactory,
        poolSize: Int,
        rejectedExecutionHandler: RejectedExecutionHandler,
        exceptionHandler: UncaughtExceptionHandler,
    ): ExecutorService =
        IdlingThreadPoolExecutor(
            /* name = */ resourceName,
            /* corePoolSize = */ poolSize,
            /* maximumPoolSize = */ poolSize,
            /* keepAliveTime = */ 0L,
            /* unit = */ TimeUnit.MILLISECONDS,
            /* workQueue = */ LinkedBlockingQueue(),
            /* threadFactory = */ UncaughtExceptionHandlerThreadFactoryWrapper(threadFactory, exceptionHandler),
        ).also { it.rejectedExecutionHandler = rejectedExecutionHandler }

    /**
     * Passes the same arguments, including resourceName, on to IdlingScheduledThreadPoolExecutor.
     */
    override fun newScheduledExecutor(
        resourceName: String,
        threadFactory: ThreadFactory,
        poolSize: Int,
        rejectedExecutionHandler: RejectedExecutionHandler,
        exceptionHandler: UncaughtExceptionHandler,
    ): ScheduledExecutorService =
        IdlingScheduledThreadPoolExecutor(resourceName, poolSize, threadFactory, rejectedExecutionHandler, exceptionHandler)
}
