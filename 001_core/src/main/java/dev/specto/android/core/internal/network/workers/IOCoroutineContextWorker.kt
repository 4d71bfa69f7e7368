/*
 * Adapts WorkManager's future-based ListenableWorker to a blocking doWork that runs in a coroutine
 * on the graph's IO context. startWork launches doWork and completes the returned future with its
 * Result, or with any exception that doWork throws.
 */
package dev.specto.android.core.internal.network.workers

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import dev.specto.android.core.Specto
import dev.specto.android.core.internal.logging.LogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal abstract class IOCoroutineContextWorker(
    appContext: Context,
    params: WorkerParameters
) : ListenableWorker(appContext, params) {

    val logger: LogManager by Specto.graph::logger
    private val service by Specto.graph::service
    private val ioCoroutineContext by Specto.graph::ioCoroutineContext

    /**
     * This method is final, so subclasses only supply doWork, and each call launches it in a fresh
     * CoroutineScope.
     */
    final override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            CoroutineScope(ioCoroutineContext).launch {
                try {
                    val result = doWork()
                    completer.set(result)
                } catch (exception: Throwable) {
                    completer.setException(exception)
                }
            }
        }
    }

    /**
     * Performs the work in the IO coroutine context; the returned [Result] completes the future
     * returned by [startWork].
     */
    abstract fun doWork(): Result
}
