/*
 * ScheduledThreadPoolExecutor normally keeps a task's exception inside its future, where it goes
 * unseen unless get is called. This subclass wraps every scheduled task so that, after it runs to
 * completion, any failure is passed to exceptionHandler. Both decorateTask overloads apply the
 * same wrapper. The executor queues the wrapper, so cancellation and isDone are handled on the
 * wrapper.
 */
package dev.specto.android.core.internal.concurrency

import java.lang.Thread.UncaughtExceptionHandler
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.RunnableScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory

internal open class ExceptionHandlingScheduledThreadPoolExecutor(
    poolSize: Int,
    threadFactory: ThreadFactory,
    rejectedExecutionHandler: RejectedExecutionHandler,
    private val exceptionHandler: UncaughtExceptionHandler,
) : ScheduledThreadPoolExecutor(poolSize, threadFactory, rejectedExecutionHandler) {

    @Suppress("RedundantOverride")
    public override fun <V : Any?> decorateTask(callable: Callable<V>, task: RunnableScheduledFuture<V>): RunnableScheduledFuture<V> {
        // Every member not overridden below is forwarded to the original task.
        return object : RunnableScheduledFuture<V> by task {
            /**
             * Reports done only after run has finished forwarding any failure, or once cancelled.
             */
            private var isDone = false

            override fun isDone() = isDone || task.isCancelled
            /**
             * The queue holds this wrapper rather than task, so removing on cancel must name the
             * wrapper itself.
             */
            override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
                val cancelled = task.cancel(mayInterruptIfRunning)
                if (cancelled && removeOnCancelPolicy) {
                    remove(this)
                }
                return cancelled
            }

            override fun run() {
                // After a successful run a periodic task is not done, so get is only called once
                // the future has completed and never blocks.
                task.run()
                if (task.isDone) {
                    try {
                        task.get()
                    } catch (exception: ExecutionException) {
                        // The failure is unwrapped from ExecutionException so the handler sees the
                        // task's own exception.
                        exceptionHandler.uncaughtException(Thread.currentThread(), exception.cause ?: exception)
                    } catch (cancellationException: CancellationException) {
                        // ignore cancellation
                    } finally {
                        // Set in finally, so isDone turns true only after the handler has
                        // returned.
                        isDone = true
                    }
                }
            }
        }
    }

    /**
     * Same wrapper as the Callable overload, for tasks submitted as Runnable.
     */
    public override fun <V : Any?> decorateTask(runnable: Runnable, task: RunnableScheduledFuture<V>): RunnableScheduledFuture<V> {
        return object : RunnableScheduledFuture<V> by task {
            private var isDone = false

            override fun isDone() = isDone || task.isCancelled
            override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
                val cancelled = task.cancel(mayInterruptIfRunning)
                if (cancelled && removeOnCancelPolicy) {
                    remove(this)
                }
                return cancelled
            }

            override fun run() {
                task.run()
                // Guards get the same way as above, so a running periodic task is never reported
                // or blocked on.
                if (task.isDone) {
                    try {
                        task.get()
                    } catch (exception: ExecutionException) {
                        exceptionHandler.uncaughtException(Thread.currentThread(), exception.cause ?: exception)
                    } catch (cancellationException: CancellationException) {
                        // ignore cancellation
                    } finally {
                        isDone = true
                    }
                }
            }
        }
    }
}
