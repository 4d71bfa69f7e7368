/*
 * Records the method, URL, timing, status and client error of each OkHttp call, then hands the
 * finished record to the network request plugin. Every listener callback only submits a task to
 * tracingExecutor, so activeCalls is read and written from those tasks rather than from the
 * callback itself. If the executor was null at construction, nothing is recorded. callStart adds
 * an entry only while the plugin is active. responseHeadersEnd and requestFailed fill that entry
 * in, cacheHit and canceled drop it, and callEnd or callFailed build the request, map its URL and
 * log it.
 */
package dev.specto.android.core

import android.os.SystemClock
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.extensions.nullableGraph
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.plugins.NetworkRequestPlugin
import dev.specto.belay.FailedExpectationException
import dev.specto.proto.NetworkingGenerated
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ExecutorService
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

internal class SpectoOkHttpEventListener : EventListener() {
    /**
     * Holds one entry per Call from callStart until cacheHit, canceled or endCallAndLogEntry
     * removes it.
     */
    private val activeCalls = mutableMapOf<Call, ActiveOkHttpCallData>()

    /**
     * Looked up again on every access, so it reflects the current graph and is null when the graph
     * is null.
     */
    private val networkRequestPlugin: NetworkRequestPlugin?
        get() {
            return (nullableGraph as DefaultGraph?)?.networkRequestPlugin
        }

    /**
     * Read only once, when the listener is built; if it is null then, every callback does nothing
     * for the life of this listener.
     */
    private var tracingExecutor: ExecutorService? = (nullableGraph as DefaultGraph?)?.executors?.tracing

    /**
     * Compares the OkHttp method string with the enum constant names exactly, so a name with no
     * equal constant, including one in a different case, becomes UNDEFINED_HTTP_METHOD.
     */
    private fun methodNameToMethod(methodName: String): NetworkingGenerated.HTTPMethod {
        return NetworkingGenerated.HTTPMethod.values()
            .firstOrNull { it.name == methodName } ?: NetworkingGenerated.HTTPMethod.UNDEFINED_HTTP_METHOD
    }

    private fun endCallAndLogEntry(call: Call) {
        val data = activeCalls[call]
        if (data != null) {
            // Overwrites any end time that requestFailed set, so the duration runs to the moment
            // this task executes.
            data.endTimeNs = SystemClock.elapsedRealtimeNanos()
            // Cannot be null here, because toNetworkRequest returns null only when endTimeNs is
            // null and it was just set.
            val networkRequest = data.toNetworkRequest()
            val networkRequestPlugin = networkRequestPlugin
            if (networkRequest != null && networkRequestPlugin != null) {
                if (networkRequestPlugin.isActive) {
                    val urlMapper = networkRequestPlugin.urlMapper
                    if (urlMapper == null) {
                        // A missing mapper is reported as a failed expectation, nothing is logged,
                        // and the entry is still removed below.
                        expect.onGlobalFail.handleFail(
                            FailedExpectationException("Expected value to be non-null but was null.")
                        )
                    } else {
                        val url = networkRequest.url
                        // Only http(s) URLs are mapped, reduced to protocol, host, port and path
                        val parsedUrl = try {
                            URL(url)
                        } catch (e: MalformedURLException) {
                            null
                        }
                        val strippedUrl =
                            if (parsedUrl != null && (parsedUrl.protocol == "http" || parsedUrl.protocol == "https")) {
                                val port = if (parsedUrl.port != -1) ":${parsedUrl.port}" else ""
                                "${parsedUrl.protocol}://${parsedUrl.host}$port${parsedUrl.path}"
                            } else {
                                null
                            }
                        // The first pattern that matches wins, so the iteration order of patterns
                        // decides between overlapping patterns.
                        val mappedUrl = strippedUrl?.let { stripped ->
                            urlMapper.patterns.entries
                                .firstOrNull { (pattern, _) -> urlMapper.matches(stripped, pattern) }
                                ?.let { stripped to it.value }
                        }
                        // Non-http(s), malformed or unmatched URLs are never logged.
                        if (mappedUrl != null) {
                            val (_, group) = mappedUrl
                            // The logged URL is the matched pattern's value, not the real URL.
                            networkRequestPlugin.logEntry {
                                networkRequest
                                    .toBuilder()
                                    .setUrl(group)
                                    .build()
                            }
                        }
                    }
                }
            }
            // Runs whenever an entry existed, even if the plugin was inactive or missing, so
            // entries do not pile up.
            activeCalls.remove(call)
        }
    }

    override fun callStart(call: Call) {
        // Timestamps are taken when the task runs, not when OkHttp invokes the callback.
        tracingExecutor?.execute {
            networkRequestPlugin?.let { networkRequestPlugin ->
                if (networkRequestPlugin.isActive) {
                    run {
                        val okHttpRequest = call.request()
                        // A second callStart for the same Call replaces its entry.
                        activeCalls[call] = ActiveOkHttpCallData(
                            startTimeNs = SystemClock.elapsedRealtimeNanos(),
                            httpMethod = methodNameToMethod(okHttpRequest.method()),
                            url = okHttpRequest.url().toString(),
                        )
                    }
                }
            }
        }
    }

    override fun requestFailed(call: Call, ioe: IOException) {
        tracingExecutor?.execute {
            // Ignored for calls without an entry; the domain holds ioe.toString(), which is the
            // exception class name plus its message.
            activeCalls[call]?.let { activeCall ->
                activeCall.clientError = NetworkingGenerated.NetworkRequest.ClientError.newBuilder()
                    .setDomain(ioe.toString())
                    .build()

                activeCall.endTimeNs = SystemClock.elapsedRealtimeNanos()
            }
        }
    }

    override fun cacheHit(call: Call, response: Response) {
        tracingExecutor?.execute {
            // Cache hits are dropped, so they are never logged.
            activeCalls.remove(call)
        }
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        tracingExecutor?.execute {
            // Any status code, even 500, later marks the request as client-successful.
            activeCalls[call]?.statusCode = response.code()
        }
    }

    /**
     * After this, a later callFailed finds no entry and logs nothing.
     */
    override fun canceled(call: Call) {
        tracingExecutor?.execute {
            activeCalls.remove(call)
        }
    }

    override fun callEnd(call: Call) {
        tracingExecutor?.execute {
            endCallAndLogEntry(call)
        }
    }

    /**
     * Uses the same path as callEnd, so a failed call carries the client error that requestFailed
     * stored, if it ran.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        tracingExecutor?.execute {
            endCallAndLogEntry(call)
        }
    }
}
