package dev.specto.android.core.internal.network.workers

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.graph.graph
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.logging.LogManager

/**
 * A [ListenableWorker] implementation that delegates its work to the [DefaultGraph]'s io executor.
 *
 * This ListenableWorker implementation ensures that all of our scheduled work runs off the main thread.
 * If the graph isn't available yet, the work is retried.
 */
internal abstract class IoExecutorWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {

    /**
     * Resolved on first use inside doWork. The cast throws if the graph is not a DefaultGraph.
     */
    val logger: LogManager by lazy { graph.logManager }
    val service by lazy { (graph as DefaultGraph).service }

    /**
     * Runs on the io executor, so it may block. Exceptions become a failed future.
     */
    abstract fun doWork(): Result

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            val executor = nullableGraph?.executors?.io
            // A null executor means the graph or its executors are not set up yet.
            if (executor != null) {
                executor.execute {
                    try {
                        val result = doWork()
                        completer.set(result)
                    } catch (exception: Throwable) {
                        completer.setException(exception)
                    }
                }
            } else {
                // Asks WorkManager to reschedule rather than running the work on the calling
                // thread.
                completer.set(Result.retry())
            }
        }
    }
}
