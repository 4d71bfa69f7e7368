/*
 * Base worker that runs a suspending doWork in a coroutine on the supplied context and hands its
 * result to WorkManager through a ListenableFuture.
 */
package dev.specto.android.core.internal.network.workers

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * The base worker class for the SDK
 */
abstract class CoroutineExceptionWorker(
    appContext: Context,
    params: WorkerParameters,
    val coroutineContext: CoroutineContext,
) : ListenableWorker(appContext, params) {

    /**
     * Runs on coroutineContext; its return value becomes the future's result.
     */
    abstract suspend fun doWork(): Result?

    final override fun startWork(): ListenableFuture<Result> {
        // Create a bounded CoroutineScope
        return CallbackToFutureAdapter.getFuture { completer ->
            CoroutineScope(coroutineContext).launch {
                try {
                    completer.set(doWork())
                } catch (error: Throwable) {
                    // Catching here routes any failure to WorkManager as a failed future instead
                    // of to the scope's exception handler.
                    completer.setException(error)
                }
            }
        }
    }
}
