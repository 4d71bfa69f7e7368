package dev.specto.android.core.internal.network

import java.io.File
import java.net.URL

/**
 * Equality compares the file's path, not its contents, since java.io.File equality is path-based.
 */
internal data class POSTFile(
    override val url: URL,
    val file: File,
    override val headers: Map<String, String>,
    override val properties: Map<String, String>,
    override val method: String
) : Request()
