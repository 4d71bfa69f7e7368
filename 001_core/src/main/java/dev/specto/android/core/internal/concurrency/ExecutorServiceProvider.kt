/*
 * Creates the executors the core runs its work on, letting a caller choose an implementation. Each
 * call receives a thread factory, a pool size, a rejection handler, an uncaught-exception handler
 * and a resource name.
 */
package dev.specto.android.core.internal.concurrency

import java.lang.Thread.UncaughtExceptionHandler
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory

internal interface ExecutorServiceProvider {
    /**
     * Returns an executor for immediate tasks.
     */
    fun newExecutor(
        resourceName: String,
        threadFactory: ThreadFactory,
        poolSize: Int,
        rejectedExecutionHandler: RejectedExecutionHandler,
        exceptionHandler: UncaughtExceptionHandler,
    ): ExecutorService

    /**
     * Returns an executor for delayed and periodic tasks.
     */
    fun newScheduledExecutor(
        resourceName: String,
        threadFactory: ThreadFactory,
        poolSize: Int,
        rejectedExecutionHandler: RejectedExecutionHandler,
        exceptionHandler: UncaughtExceptionHandler,
    ): ScheduledExecutorService
}
