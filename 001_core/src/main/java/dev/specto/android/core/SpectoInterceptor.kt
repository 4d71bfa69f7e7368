/*
 * Times each OkHttp call that passes through this interceptor. On a background executor, it turns
 * the request and its response or exception into a NetworkRequest record for the network request
 * plugin. The plugin, configuration and executor are looked up in the global graph at each use, so
 * nothing is logged while any of them is absent. A request is recorded only when the mapper gives
 * it a group, and that group becomes the record's description. The mapper is chosen once, from the
 * constructor argument or the configured URL groups.
 */
package dev.specto.android.core

import dev.specto.android.core.internal.configuration.MergedLocalConfiguration
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.plugins.NetworkRequestPlugin
import dev.specto.android.core.internal.plugins.SpectoPatternNetworkRequestMapper
import dev.specto.proto.NetworkingGenerated.HTTPMethod
import dev.specto.proto.NetworkingGenerated.NetworkRequest
import dev.specto.proto.NetworkingGenerated.NetworkRequest.ClientError

import java.util.concurrent.ExecutorService

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * [okhttp3.Interceptor] that logs successful and failed network requests.
 * Attach it to your [okhttp3.OkHttpClient] so Specto can measure request fetch durations
 * and map URLs to groups.
 */
class SpectoInterceptor(private val mapper: SpectoNetworkRequestMapper? = null) : Interceptor {
    /**
     * Each read goes back to the current graph, so this is null until a DefaultGraph exists.
     */
    private val mergedLocalConfiguration: MergedLocalConfiguration?
        get() = (nullableGraph as DefaultGraph?)?.mergedLocalConfiguration

    private val networkRequestPlugin: NetworkRequestPlugin?
        get() = (nullableGraph as DefaultGraph?)?.networkRequestPlugin

    /**
     * Null when there is no graph, and then both log methods drop the request without queuing any
     * work.
     */
    private val tracingExecutor: ExecutorService?
        get() = nullableGraph?.executors?.tracing

    /**
     * This is resolved on first access and then kept. An explicit mapper wins over the configured
     * URL groups, and with neither of them every request goes unlogged.
     */
    private val finalMapper: SpectoNetworkRequestMapper? by lazy {
        val configuration = mergedLocalConfiguration
        var mapper = this.mapper ?: configuration
                ?.urlGroupsBuilder
                ?.invoke()
                ?.let { SpectoPatternNetworkRequestMapper(it.groups) }
        // A configured prefix is added in front of every pattern, including patterns from a
        // pattern mapper passed to a constructor. For example, prefix "v3/" turns "user/<param0>"
        // into "v3/user/<param0>".
        if (mapper is SpectoPatternNetworkRequestMapper) {
            val prefix = configuration?.urlGroupPrefix
            if (prefix != null) {
                mapper = SpectoPatternNetworkRequestMapper(mapper.urlPatternToGroup.mapKeys { (key, _) -> prefix + key })
            }
        }
        mapper
    }

    /**
     * The block runs against a fresh builder, and the patterns it adds become a pattern mapper.
     */
    constructor(groupsBuilder: SpectoUrlGroups.Builder.() -> Unit) :
            this(SpectoPatternNetworkRequestMapper(SpectoUrlGroups.Builder().also(groupsBuilder).build().groups))

    constructor(groups: SpectoUrlGroups) : this(SpectoPatternNetworkRequestMapper(groups.groups))

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val startTime = System.nanoTime()

        // A failure is queued for logging and then rethrown unchanged, so callers still see it; no
        // duration is recorded for it.
        val response = try {
            chain.proceed(request)
        } catch (exception: Exception) {
            logClientFailNetworkRequest(request, chain, exception)
            throw exception
        }
        // This covers the whole of proceed, meaning later interceptors plus the network or cache,
        // but not the time the caller later spends reading the body.
        val fetchDurationNs = System.nanoTime() - startTime
        logClientSuccessfulNetworkRequest(request, chain, response, fetchDurationNs)
        return response
    }

    private fun logClientSuccessfulNetworkRequest(request: Request, chain: Interceptor.Chain, response: Response, fetchDurationNs: Long) {
        // Building the record happens off the calling thread, so the request path is not delayed
        // by logging.
        tracingExecutor?.execute {
            // The metrics are taken before the active check, using the Call object that this chain
            // is running.
            val metrics = SpectoEventListener.removeMetrics(chain.call())
            val networkRequestPlugin = networkRequestPlugin
            if (networkRequestPlugin?.isActive == true) {
                // A null group from the mapper means the request must not be logged, so the task
                // ends here.
                val group = finalMapper?.mapToGroup(request) ?: return@execute
                val networkRequestBuilder = NetworkRequest.newBuilder()
                        .setMethod(methodNameToMethod(request.method))
                        .setUrl(request.url.toString())
                        .setDescription(group)
                        .setRequestHeadersSizeBytes(request.headers.byteCount())
                request.header("Cache-Control")?.let { networkRequestBuilder.setRequestCacheControl(it) }
                request.body?.also {
                    val length = it.contentLength()
                    // OkHttp reports an unknown length (for example a streamed body) as -1, and in
                    // that case the size field is left unset.
                    if (length != -1L) {
                        networkRequestBuilder.setRequestBodySizeBytes(length)
                    }
                }
                networkRequestBuilder.setClientSuccessful(true)
                networkRequestBuilder.setStatusCode(response.code)
                networkRequestBuilder.setResponseHeadersSizeBytes(response.headers.byteCount())
                // OkHttp can set both the cache and the network response, for example on a
                // conditional request, so both flags may be true.
                networkRequestBuilder.setResponseFromLocalCache(response.cacheResponse != null)
                networkRequestBuilder.setResponseFromNetwork(response.networkResponse != null)
                response.header("Cache-Control")?.also { networkRequestBuilder.setResponseCacheControl(it) }
                // Only the body's headers are read: the body is the caller's to read and close.
                response.body?.also {
                    val length = it.contentLength()
                    if (length != -1L) {
                        networkRequestBuilder.setResponseBodySizeBytes(length)
                    }
                    it.contentType()?.toString()?.also { networkRequestBuilder.setResponseContentType(it) }
                }
                networkRequestBuilder.setFetchDurationNs(fetchDurationNs)
                this.networkRequestPlugin?.logNetworkRequest(networkRequestBuilder.build(), metrics)
            }
        }
    }

    private fun logClientFailNetworkRequest(request: Request, chain: Interceptor.Chain, exception: Exception) {
        tracingExecutor?.execute {
            val metrics = SpectoEventListener.removeMetrics(chain.call())
            val networkRequestPlugin = networkRequestPlugin
            if (networkRequestPlugin?.isActive == true) {
                val group = finalMapper?.mapToGroup(request) ?: return@execute
                val networkRequestBuilder = NetworkRequest.newBuilder()
                        .setMethod(methodNameToMethod(request.method))
                        .setUrl(request.url.toString())
                        .setDescription(group)
                        .setRequestHeadersSizeBytes(request.headers.byteCount())
                request.header("Cache-Control")?.let { networkRequestBuilder.setRequestCacheControl(it) }
                request.body?.also {
                    val length = it.contentLength()
                    if (length != -1L) {
                        networkRequestBuilder.setRequestBodySizeBytes(length)
                    }
                }
                networkRequestBuilder.setClientSuccessful(false)
                // The exception message is the only error detail recorded, and it is stored in the
                // domain field.
                val exceptionMessage = exception.message
                        ?: "No exception message"
                networkRequestBuilder.setClientError(ClientError.newBuilder()
                        .setDomain(exceptionMessage))
                this.networkRequestPlugin?.logNetworkRequest(networkRequestBuilder.build(), metrics)
            }
        }
    }

    private fun logNetworkRequest(
            request: Request,
            chain: Interceptor.Chain,
            builder: NetworkRequest.Builder.() -> Unit,
    ) {
        tracingExecutor?.execute {
            val metrics = SpectoEventListener.removeMetrics(chain.call())
            val networkRequestPlugin = networkRequestPlugin
            if (networkRequestPlugin?.shouldLogNetworkRequests == true) {
                val mapper = finalMapper ?: return@execute
                val group = mapper.mapToGroup(request) ?: return@execute
                val networkRequestBuilder = NetworkRequest.newBuilder()
                        .setMethod(methodNameToMethod(request.method))
                        .setUrl(request.url.toString())
                        .setDescription(group)
                        .setRequestHeadersSizeBytes(request.headers.byteCount())
                request.header("Cache-Control")?.let { networkRequestBuilder.setRequestCacheControl(it) }
                request.body?.also {
                    val length = it.contentLength()
                    if (length != -1L) {
                        networkRequestBuilder.setRequestBodySizeBytes(length)
                    }
                }
                builder(networkRequestBuilder)
                this.networkRequestPlugin?.logNetworkRequest(networkRequestBuilder.build(), metrics)
            }
        }
    }

    /**
     * This is an exact, case-sensitive match on enum constant names. A method string with no
     * constant of that name becomes UNDEFINED_HTTP_METHOD.
     */
    private fun methodNameToMethod(methodName: String): HTTPMethod {
        return HTTPMethod.values().find { it.name == methodName } ?: HTTPMethod.UNDEFINED_HTTP_METHOD
    }
}
