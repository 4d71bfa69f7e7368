/*
 * Turns captured network requests into trace entries when OkHttp is on the classpath. shouldEnable
 * adds that class check to the parent's. onStart reads whether URLs may be kept, and onEnd or
 * onAbort resets that flag. logNetworkRequest ignores calls while inactive, rebases the metrics'
 * call start onto the trace reference time, and either redacts or strips the URL.
 */
package dev.specto.android.core.internal.plugins

import dev.specto.android.core.internal.extensions.redactedUrl
import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import dev.specto.proto.EntryGenerated.Entry.Type as EntryType
import dev.specto.proto.NetworkingGenerated.NetworkRequest
import dev.specto.proto.TransactionmetricsGenerated.OkHttpRequestEventMetrics

internal class NetworkRequestPlugin : SimplePlugin(EntryType.NETWORK_REQUEST) {

    /**
     * Being lazy, the reflective class lookup runs at most once, and its result is reused.
     */
    private val isOkHttpInterceptorAvailable by lazy {
        try {
            Class.forName("okhttp3.Interceptor")
            true
        } catch (exception: ClassNotFoundException) {
            false
        }
    }

    private var isUrlLoggingEnabled = false

    internal val shouldLogNetworkRequests: Boolean
        get() = isActive

    override fun shouldEnable(configuration: TraceConfiguration): Boolean {
        return super.shouldEnable(configuration) && isOkHttpInterceptorAvailable
    }

    override fun onStart(configuration: TraceConfiguration) {
        isUrlLoggingEnabled = configuration.network.urlLoggingEnabled
    }

    override fun onEnd() {
        isUrlLoggingEnabled = false
    }

    override fun onAbort() {
        isUrlLoggingEnabled = false
    }

    internal fun logNetworkRequest(
        networkRequest: NetworkRequest,
        metrics: OkHttpRequestEventMetrics?,
    ) {
        if (!isActive) return

        logEntry {
            val nextNetworkRequest = networkRequest.toBuilder()

            metrics
                ?.toBuilder()
                ?.apply {
                    // Example: callStartNs 5000 with reference 1000 becomes 4000; with no logger,
                    // nothing is subtracted.
                    setCallStartNs(callStartNs - (logger?.traceReferenceUptimeNs ?: 0L))
                    nextNetworkRequest.okHttpRequestEventMetrics = build()
                }

            if (isUrlLoggingEnabled) {
                nextNetworkRequest.setUrl(networkRequest.url.redactedUrl())
            } else {
                // When URL logging is off, the URL is removed entirely rather than redacted.
                nextNetworkRequest.clearUrl()
            }

            setNetworkRequest(nextNetworkRequest.build())
        }
    }
}
