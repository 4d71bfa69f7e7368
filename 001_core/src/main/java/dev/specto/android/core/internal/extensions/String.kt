package dev.specto.android.core.internal.extensions

import java.net.URI

/**
 * The URL as [dev.specto.android.core.SpectoUrlGroups]' URL patterns describe it: without its base
 * (scheme and host), query and fragment, its path values replaced with `<paramN>`. A path segment
 * holding a digit is a value, unless it is a version such as `v3`. Null when this is no http(s) URL.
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
    return uri.rawPath.orEmpty().trimStart('/').split('/').joinToString("/") { segment ->
        if (segment.any { it.isDigit() } && !segment.matches(VERSION_SEGMENT)) "<param${param++}>" else segment
    }
}

private val VERSION_SEGMENT = Regex("[vV]\\d+(\\.\\d+)*")
