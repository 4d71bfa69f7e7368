package dev.specto.android.core.internal.extensions

import java.net.URI

/**
 * The URL without query, fragment and user info, its path values replaced with `<paramN>` as in
 * [dev.specto.android.core.SpectoUrlGroups]' URL patterns: a path segment holding a digit is a
 * value, unless it is a version such as `v3`. Null when this is no http(s) URL.
 */
fun String.redactedUrl(): String? {
    val uri = try {
        URI(this)
    } catch (e: Exception) {
        return null
    }
    if ((uri.scheme != "http" && uri.scheme != "https") || uri.host == null) {
        return null
    }
    var param = 0
    val path = uri.rawPath.orEmpty().split('/').joinToString("/") { segment ->
        if (segment.any { it.isDigit() } && !segment.matches(VERSION_SEGMENT)) "<param${param++}>" else segment
    }
    val port = if (uri.port != -1) ":${uri.port}" else ""
    return "${uri.scheme}://${uri.host}$port$path"
}

private val VERSION_SEGMENT = Regex("[vV]\\d+(\\.\\d+)*")
