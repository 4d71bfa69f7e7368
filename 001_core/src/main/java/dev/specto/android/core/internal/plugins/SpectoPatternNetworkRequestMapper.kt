/*
 * Assigns a request to a group by redacting its URL and testing it against each pattern in the
 * map's iteration order; the first match supplies the group, and a null redacted URL or no match
 * gives null. Matching walks the pattern and the scheme-less URL together one character at a time,
 * with flags recording whether the previous characters were slashes or a star.
 */
package dev.specto.android.core.internal.plugins

import dev.specto.android.core.SpectoNetworkRequestMapper
import dev.specto.android.core.internal.extensions.redactedUrl
import okhttp3.Request

internal class SpectoPatternNetworkRequestMapper(val urlPatternToGroup: Map<String, String>) :
    SpectoNetworkRequestMapper {
    override fun mapToGroup(request: Request): String? {
        val redactedUrl = request.url.toString().redactedUrl()
        if (redactedUrl != null) {
            // When several patterns match, the earlier entry in the map wins.
            urlPatternToGroup.forEach { (pattern, group) ->
                if (conformsToPattern(pattern, redactedUrl)) {
                    return group
                }
            }
        }
        return null
    }

    /**
     * Matches [url] (without its scheme) against [pattern]. A `*` following a slash matches one
     * path segment, a trailing `**` matches any depth, and repeated slashes are ignored.
     */
    private fun conformsToPattern(pattern: String, url: String): Boolean {
        var pIndex = 0
        var uIndex = 0
        var pSlash = false
        var uSlash = false
        var starPattern = false
        // Only the URL loses its scheme, so patterns must be written without one.
        val uRest = url.removePrefix("http://").removePrefix("https://")
        loop@ while (pIndex < pattern.length && uIndex < uRest.length) {
            var pChar = pattern[pIndex]
            var uChar = uRest[uIndex]
            if (uSlash) {
                while (uChar == '/') {
                    uIndex++
                    if (uIndex == uRest.length) {
                        break@loop
                    }
                    uChar = uRest[uIndex]
                }
            }
            if (pSlash) {
                while (pChar == '/') {
                    pIndex++
                    if (pIndex == pattern.length) {
                        break@loop
                    }
                    pChar = pattern[pIndex]
                }
            }
            val pStar = (pChar == '*')
            if (uSlash && pStar) {
                uIndex = uRest.indexOf('/', startIndex = uIndex)
                if (uIndex == -1) {
                    return true
                }
            } else if (starPattern && pStar) {
                return (pIndex == pattern.length - 1)
            } else if (pChar == uChar) {
                uIndex++
            } else {
                return false
            }
            starPattern = pStar
            pSlash = (pChar == '/')
            uSlash = (uChar == '/')
            pIndex++
        }
        // A match needs the leftover URL to be only slashes, and the leftover pattern to be empty,
        // a `**` after a slash, or only slashes optionally followed by `**`.
        val uSuffix = if (uIndex != uRest.length) uRest.substring(startIndex = uIndex) else ""
        val suffixIsSlash = uSuffix.all { it == '/' }
        val pSuffix = pattern.substring(startIndex = pIndex)
        val matchAnyDepth = pSuffix == "**"
        val patternIsSlash = pIndex == pattern.length ||
            (matchAnyDepth && pSlash) ||
            if (!matchAnyDepth) (pSuffix.removeSuffix("**").all { it == '/' }) else false
        return suffixIsSlash && patternIsSlash
    }
}
