/*
 * Models the requests sent to the SDK's servers as one sealed type with four variants that differ
 * only in body: none, form parameters, one file, or session and interaction trace files. Each
 * variant defaults its method.
 */
package dev.specto.android.core.internal.network

import java.io.File
import java.net.URL

/**
 * A request to the SDK's servers. [properties] is filled by the fetcher with the headers it sent.
 */
internal sealed class Request {
    abstract val url: URL
    /**
     * A key here keeps the fetcher's default for that header unset, compared without case by
     * setHeaderIfUnset, so the caller's value wins.
     */
    abstract val headers: Map<String, String>
    /**
     * The default builds a fresh map for each instance; since data class equality includes it,
     * filling it after sending changes equals and hashCode.
     */
    abstract val properties: MutableMap<String, String>
    abstract val method: String

    internal data class GET(
        override val url: URL,
        override val headers: Map<String, String>,
        override val properties: MutableMap<String, String> = mutableMapOf(),
        override val method: String = "GET"
    ) : Request()

    internal data class POSTParams(
        override val url: URL,
        val bodyParams: Map<String, String>,
        override val headers: Map<String, String>,
        override val properties: MutableMap<String, String> = mutableMapOf(),
        override val method: String = "POST"
    ) : Request()

    internal data class POSTFile(
        override val url: URL,
        val file: File,
        override val headers: Map<String, String>,
        override val properties: MutableMap<String, String> = mutableMapOf(),
        override val method: String = "POST"
    ) : Request()

    internal data class POSTEnvelopeConcatenatedTraces(
        override val url: URL,
        val sessionTraces: List<File>,
        val interactionTraces: List<File>,
        override val headers: Map<String, String>,
        override val properties: MutableMap<String, String> = mutableMapOf(),
        override val method: String = "POST"
    ) : Request()
}
