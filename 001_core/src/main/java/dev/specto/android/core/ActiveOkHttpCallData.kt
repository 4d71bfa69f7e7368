/*
 * Holds mutable per-call state that the listener fills in, and turns it into a NetworkRequest
 * message once an end time exists.
 */
package dev.specto.android.core

import dev.specto.proto.NetworkingGenerated

internal class ActiveOkHttpCallData(
    val startTimeNs: Long,
    val httpMethod: NetworkingGenerated.HTTPMethod,
    val url: String,
) {
    var statusCode: Int? = null
    var clientError: NetworkingGenerated.NetworkRequest.ClientError? = null
    var endTimeNs: Long? = null

    /**
     * For example, a start of 1000 and an end of 4500 give 3500 ns; the value is null until
     * endTimeNs is set.
     */
    private val fetchDurationNs: Long?
        get() = endTimeNs?.let { it - startTimeNs }

    fun toNetworkRequest(): NetworkingGenerated.NetworkRequest? {
        // Returns null for a call that has not ended.
        val fetchDurationNs = fetchDurationNs ?: return null
        val statusCode = statusCode

        // clientSuccessful is true exactly when a status code arrived, whatever that code is.
        return NetworkingGenerated.NetworkRequest.newBuilder()
            .setMethod(httpMethod)
            .setUrl(url)
            .setClientSuccessful(statusCode != null)
            .setFetchDurationNs(fetchDurationNs)
            .apply {
                if (statusCode != null) {
                    setStatusCode(statusCode)
                }

                // The label is needed because inside apply `this` is the builder.
                this@ActiveOkHttpCallData.clientError?.let { clientError ->
                    setClientError(clientError)
                }
            }
            .build()
    }
}
