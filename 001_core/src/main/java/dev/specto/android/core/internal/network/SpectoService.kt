package dev.specto.android.core.internal.network

import android.os.SystemClock
import dev.specto.android.core.internal.ApplicationData
import dev.specto.android.core.internal.Environment
import dev.specto.android.core.internal.configuration.MergedLocalConfiguration
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.graph.graph
import java.io.File
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

// Client for the Specto backend services.
internal class SpectoService(
    private val fetcher: Fetcher,
    mergedLocalConfiguration: MergedLocalConfiguration,
    private val appData: ApplicationData,
) {
    // This is used to redirect network requests to our development backends.
    private val isDevelopmentEnvironment = appData.environment == Environment.DEVELOPMENT

    // These can be overridden by the local configuration.
    private val configEndpoint = mergedLocalConfiguration.configEndpointOverride
        ?: if (isDevelopmentEnvironment) "https://config.dev.specto.dev" else "https://config.specto.dev"
    private val diagnosticsEndpoint = mergedLocalConfiguration.diagnosticsEndpointOverride
        ?: if (isDevelopmentEnvironment) "https://diagnostics.dev.specto.dev" else "https://diagnostics.specto.dev"
    private val uploadEndpoint = mergedLocalConfiguration.uploadEndpointOverride
        ?: if (isDevelopmentEnvironment) "https://upload.dev.specto.dev" else "https://upload.specto.dev"
    /**
     * Lazy, so the DSN is read on first upload rather than at construction. An upload endpoint
     * override takes priority over the DSN here too.
     */
    private val sentryUploadEndpoint by lazy {
        if (mergedLocalConfiguration.uploadEndpointOverride != null) {
            mergedLocalConfiguration.uploadEndpointOverride
        } else if (appData.sentryDsn.projectId.isNotEmpty() &&
            appData.sentryDsn.sentryKey.isNotEmpty() &&
            appData.sentryDsn.ingestUri.isNotEmpty() &&
            appData.sentryDsn.protocol.isNotEmpty()
        ) {
            // Built from the DSN only when all of its parts are present.
            "${appData.sentryDsn.protocol}://${appData.sentryDsn.ingestUri}/api/${appData.sentryDsn.projectId}"
        } else {
            null
        }
    }

    private val sentryKey by lazy { appData.sentryDsn.sentryKey }

    // See the comment attached to the authenticate function.
    private val tokenLock = Object()
    private var token: String? = null
    private var tokenElapsedRealtime: Long? = null

    /**
     * Envelope uploads carry sentry_key in the query string, so they go straight to the fetcher
     * and never use or refresh the cached token.
     */
    fun postEnvelopeTraces(sessionTraces: List<File>, interactionTraces: List<File>): Response? {
        if (sentryUploadEndpoint != null) {
            val headers = mapOf("Content-Type" to "application/x-sentry-envelope")

            val request = Request.POSTEnvelopeConcatenatedTraces(
                URL("$sentryUploadEndpoint/envelope/?sentry_key=$sentryKey"),
                sessionTraces,
                interactionTraces,
                headers,
            )

            return fetcher.fetch(request)
        }
        // A null endpoint means neither an override nor a complete DSN was available, so nothing
        // is sent and callers get null.
        graph.logManager.error("Sentry dsn is invalid!")
        return null
    }

    // Tokens are cached and reused for up to an hour to avoid requesting a new token for
    // every request.
    private fun authenticate(): Response = synchronized(tokenLock) { // Don't overwrite tokens from another request.
        // Force the next request to gather a new token if the response fails.
        tokenElapsedRealtime = null
        token = null

        val headers = emptyMap<String, String>()
        val parameters = mapOf(
            "key" to appData.apiKey
        )

        val request = Request.POSTParams(
            url = URL("$uploadEndpoint/authenticate"),
            headers = headers,
            bodyParams = parameters
        )

        val response = fetcher.fetch(request)

        when (response.responseCode) {
            200 -> {
                try {
                    val jsonResponse = JSONObject(response.result)
                    token = jsonResponse.optString("token")
                    tokenElapsedRealtime = SystemClock.elapsedRealtime()
                } catch (exception: JSONException) {
                    // The token was cleared above, so a parse failure leaves it null and the next
                    // call authenticates again.
                    expect.fail("JSON parsing failed to find a token", exception)
                }
            }
            403 -> {
                expect.fail("Authentication failed: ${response.result}")
            }
        }
        // Returned whatever the status; the caller only uses the cached token on 200.
        response
    }

    // Runs the request with a valid token, authenticating first when needed.
    private fun authenticatedFetch(forceRefresh: Boolean, createRequest: () -> Request): Response {
        var shouldAuthenticate = forceRefresh
        val processToken: String?

        synchronized(tokenLock) {
            // A missing or hour-old token counts as expired.
            val wasAuthenticatedHoursAgo = if (this.tokenElapsedRealtime != null) {
                // Use elapsed realtime because wall clock time can change.
                (SystemClock.elapsedRealtime() - this.tokenElapsedRealtime!!) >= 3600000
            } else {
                true
            }

            // forceRefresh skips the cache check entirely.
            shouldAuthenticate = shouldAuthenticate || this.token == null || wasAuthenticatedHoursAgo

            if (shouldAuthenticate) {
                // authenticate() takes tokenLock again. JVM monitors are reentrant, so this nested
                // lock does not deadlock.
                val authenticationResponse = authenticate()
                when (authenticationResponse.responseCode) {
                    200 -> {
                        // Should've been assigned a token response, and the fetch proceeds with it.
                    }
                    else -> {
                        // Any non-200 authentication response, such as 403, is returned to the
                        // caller in place of the real request's response.
                        return authenticationResponse
                    }
                }
            }

            // Copy the token for the request processing.
            processToken = this.token
        }

        val request = createRequest()
        // Uses the token copied under the lock, so a concurrent re-authentication cannot change it
        // mid-request.
        val finalResponse = fetcher.fetch(request, processToken)

        // The cached token was rejected, so retry once with a fresh one.
        if (finalResponse.responseCode == 401 && !shouldAuthenticate) {
            // This retry passes forceRefresh = true, so shouldAuthenticate is true and a second
            // 401 is returned instead of looping. The same request instance is sent again.
            return authenticatedFetch(true) { request }
        }

        return finalResponse
    }

    fun getConfig(): Response = authenticatedFetch(false) {
        Request.GET(
            URL("$configEndpoint/config?sdk_version=1.2.5"),
            emptyMap()
        )
    }

    fun postLog(logFile: File): Response = authenticatedFetch(false) {
        Request.POSTFile(
            URL("$diagnosticsEndpoint/log"),
            logFile,
            mapOf("Content-Type" to "application/x-lz4")
        )
    }
}
