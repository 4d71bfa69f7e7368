package dev.specto.android.core.internal.network

import java.net.URL

/**
 * Carries no body fields; the HTTP verb comes from method, not the class name.
 */
internal data class GET(
    override val url: URL,
    override val headers: Map<String, String>,
    override val properties: Map<String, String>,
    override val method: String
) : Request()
