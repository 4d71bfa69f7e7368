package dev.specto.android.core.internal.network

import java.io.File
import java.net.URL

/**
 * Session and interaction trace files are kept in separate lists, each in given order.
 */
internal data class POSTEnvelopeConcatenatedTraces(
    override val url: URL,
    val sessionTraces: List<File>,
    val interactionTraces: List<File>,
    override val headers: Map<String, String>,
    override val properties: Map<String, String>,
    override val method: String
) : Request()
