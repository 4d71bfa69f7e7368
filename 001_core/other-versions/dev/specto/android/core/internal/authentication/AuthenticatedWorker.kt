package dev.specto.android.core.internal.authentication

import android.content.Context
import androidx.work.WorkerParameters
import dev.specto.android.core.Specto
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.logging.LogManager
import dev.specto.android.core.internal.network.Fetcher
import dev.specto.android.core.internal.network.HttpFetcher
import dev.specto.android.core.internal.network.SERVER_ERROR_RANGE
import dev.specto.android.core.internal.network.SpectoService
import dev.specto.android.core.internal.network.workers.CoroutineExceptionWorker

/*
 * Base worker for implementing a worker that can authenticate with the Specto API.
 */
abstract class AuthenticatedWorker(context: Context, params: WorkerParameters) :
    CoroutineExceptionWorker(context, params, (Specto.graph as DefaultGraph).ioCoroutineContext) {
    val fetcher: Fetcher = (Specto.graph as DefaultGraph).fetcher
    val logger: LogManager = (Specto.graph as DefaultGraph).logger
    val service: SpectoService = (Specto.graph as DefaultGraph).service

    /**
     * If realWork returns null, the run succeeds without touching the token. A token is only
     * acquired when the fetcher holds none or a blank one; otherwise the work runs directly.
     */
    override suspend fun doWork(): Result? {
        val work = realWork()
        if (work == null) {
            logger.info("${javaClass.simpleName} ran but had no work queued")
            return Result.success()
        }

        // Requires the graph's fetcher to be an HttpFetcher; any other type throws
        // ClassCastException, which startWork turns into an exceptional future.
        val token = (fetcher as HttpFetcher).token
        if (token.isNullOrBlank()) {
            // There isn't a token so we should try to authenticate
            val authResponse = service.acquireToken()
            // runAttemptCount starts at 0, so a server error retries on counts 0, 1 and 2, and the
            // fourth run fails.
            val attempts = this.runAttemptCount
            val result = when (authResponse.responseCode) {
                // We have our token, succeed
                200 -> Result.success()
                in SERVER_ERROR_RANGE -> {
                    if (attempts < 3) {
                        // Retry if we haven't retried 3 times already
                        Result.retry()
                    } else {
                        Result.failure()
                    }
                }
                else -> Result.failure()
            }
            // Any non-success result ends the run before the queued work executes.
            if (result != Result.success()) {
                return result
            } else if (exitOnAuth) {
                // If the work is just a refresh auth we can exit after our fetch on success
                return Result.success()
            }
        }
        return work()
    }

    /**
     * Return null when there is nothing to do; the returned lambda runs only after a token exists
     * or was just acquired.
     */
    abstract fun realWork(): (() -> Result)?

    open val exitOnAuth get() = false
}
