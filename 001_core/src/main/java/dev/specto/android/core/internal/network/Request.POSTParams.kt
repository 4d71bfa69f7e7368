package dev.specto.android.core.internal.network

import java.net.URL

/**
 * Body values live in bodyParams, kept apart from the headers and properties maps.
 */
internal data class POSTParams(
    override val url: URL,
    val bodyParams: Map<String, String>,
    override val headers: Map<String, String>,
    override val properties: Map<String, String>,
    override val method: String
) : Request()
