/*
 * Builds the library's executors: a single-thread tracing scheduler and a single-thread IO
 * executor, both created through a provider that picks Espresso-idling or default executors. They
 * share one exception handler and the "dev.specto-" name prefix. The tracing factory records each
 * thread it creates in tracingThreads. tracingThread reads that list, so runOnTracingThread can
 * run work inline when the caller is already on the tracing thread. Tasks an executor rejects are
 * dropped.
 */
package dev.specto.android.core.internal.concurrency

import android.os.Process
import dev.specto.android.core.internal.errorhandling.SpectoExceptionHandler
import dev.specto.android.core.internal.errorhandling.expect
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionHandler

internal class SpectoExecutors(debug: Boolean, idlingEnabled: Boolean) {

    private val exceptionHandler: Thread.UncaughtExceptionHandler = SpectoExceptionHandler(debug)

    private val baseThreadFactory = PrefixThreadFactory("dev.specto-")

    private val executorProvider: ExecutorServiceProvider =
        if (idlingEnabled) IdlingExecutorServiceProvider() else DefaultExecutorServiceProvider()

    private val nativeConsumer by lazy {
        Executors.newSingleThreadExecutor(
            UncaughtExceptionHandlerThreadFactoryWrapper(baseThreadFactory, exceptionHandler)
        )
    }

    /**
     * Synchronized because the list is filled when the pool creates a worker and is read by
     * tracingThread from any caller's thread.
     */
    private val tracingThreads: MutableCollection<Thread> =
        Collections.synchronizedCollection(mutableListOf<Thread>())

    /**
     * A single core thread runs tracing tasks in submission order; tracingThread expects at most
     * one thread.
     */
    val tracing = executorProvider.newScheduledExecutor(
        resourceName = "specto-tracing",
        threadFactory = CollectingThreadFactoryWrapper(
            threadFactory = PriorityThreadFactoryWrapper(
                threadFactory = baseThreadFactory,
                priority = Process.THREAD_PRIORITY_DEFAULT
            ),
            threads = tracingThreads
        ),
        poolSize = 1,
        rejectedExecutionHandler = NO_OP_REJECTED_EXECUTION_HANDLER,
        exceptionHandler = exceptionHandler
    )

    /**
     * IO work runs at background priority, below the tracing thread's default priority.
     */
    val io = executorProvider.newExecutor(
        resourceName = "specto-io",
        threadFactory = PriorityThreadFactoryWrapper(
            threadFactory = baseThreadFactory,
            priority = Process.THREAD_PRIORITY_BACKGROUND
        ),
        poolSize = 1,
        rejectedExecutionHandler = NO_OP_REJECTED_EXECUTION_HANDLER,
        exceptionHandler = exceptionHandler
    )

    /**
     * Returns the first recorded thread, or null before the tracing pool has started a worker; the
     * check flags the case of more than one recorded thread.
     */
    val tracingThread
        get() = expect(
            tracingThreads.size <= 1,
            "There is at most one tracing thread (got ${tracingThreads.size})"
        ).let { tracingThreads.firstOrNull() }

    fun runOnTracingThread(f: () -> Unit) {
        // On the tracing thread f runs at once, ahead of tasks already queued. Elsewhere,
        // including before any tracing thread exists (null never equals the current thread), it is
        // queued.
        if (tracingThread == Thread.currentThread()) {
            f()
        } else {
            tracing.execute(f)
        }
    }

    companion object {
        // Silently drops tasks the executors refuse
        private val NO_OP_REJECTED_EXECUTION_HANDLER = RejectedExecutionHandler { _, _ -> }
    }
}
