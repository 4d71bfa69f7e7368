/*
 * Periodic worker that asks the service to refresh the auth token and stores the token from the
 * JSON reply in the shared HTTP fetcher. The inherited doWork first acquires a token when none is
 * held and, since exitOnAuth is true here, stops once that succeeds; the refresh lambda runs only
 * when a token already exists.
 */
package dev.specto.android.core.internal.authentication

import android.content.Context
import androidx.work.WorkerParameters
import dev.specto.android.core.internal.network.HttpFetcher
import dev.specto.android.core.internal.network.SERVER_ERROR_RANGE
import dev.specto.resilient.debug
import org.json.JSONException
import org.json.JSONObject

/*
 * Worker for periodically refreshing the Auth Token.
 */
internal class RefreshAuthWorker(context: Context, params: WorkerParameters) :
    AuthenticatedWorker(context, params) {

    override fun realWork(): (() -> Result)? = {
        val authResponse = service.refreshAuth()
        val attempts = runAttemptCount
        var result = when (authResponse.responseCode) {
            200 -> Result.success()
            in SERVER_ERROR_RANGE -> {
                // A server error retries while the attempt count is 0, 1 or 2; on the fourth run,
                // count 3, it fails.
                if (attempts < 3) {
                    // Retry if we haven't retried 3 times already
                    Result.retry()
                } else {
                    Result.failure()
                }
            }
            else -> Result.failure()
        }

        if (result == Result.success()) {
            // Successful api response, now try to grab the new token
            try {
                // A body that is not a JSON object throws here and ends the run in failure.
                val response = JSONObject(authResponse.result)
                val token = response.optString("token")
                (fetcher as HttpFetcher).token = token
                result = Result.success()
            } catch (error: JSONException) {
                debug("JSON parsing failed to find a token", error)
                result = Result.failure()
            }
        }
        result
    }

    override val exitOnAuth: Boolean = true
}
