/*
 * Tests URLs against the wildcard patterns held in the map with one left-to-right scan, moving a
 * URL index and a pattern index together. After a slash it skips extra slashes on both sides and
 * jumps over a starred segment.
 */
package dev.specto.android.core.internal.plugins

import androidx.annotation.VisibleForTesting

internal class PatternUrlMapper(@JvmField val patterns: Map<String, String>) : UrlMapper {

    /**
     * Checks whether [url], ignoring an http/https scheme, matches [pattern]. A `*` following a slash
     * matches one path segment, a trailing `**` matches any remainder, and repeated slashes count as one.
     */
    @VisibleForTesting
    internal fun matches(url: String, pattern: String): Boolean {
        val normalizedUrl = url.removePrefix("http://").removePrefix("https://")
        var urlIndex = 0
        var patternIndex = 0
        var wasSlash = false
        var patternWasSlash = false
        var wasStar = false
        outer@ while (patternIndex < pattern.length && urlIndex < normalizedUrl.length) {
            var char = pattern[patternIndex]
            var urlChar = normalizedUrl[urlIndex]

            // After a URL slash, extra slashes are skipped, so "a//b" lines up with pattern "a/b".
            if (wasSlash) {
                while (urlChar == '/') {
                    urlIndex++
                    if (urlIndex == normalizedUrl.length) {
                        // The URL ran out inside a run of slashes, so the final checks decide.
                        break@outer
                    }
                    urlChar = normalizedUrl[urlIndex]
                }
            }

            if (patternWasSlash) {
                while (char == '/') {
                    patternIndex++
                    if (patternIndex == pattern.length) {
                        break@outer
                    }
                    char = pattern[patternIndex]
                }
            }

            val isStar = char == '*'
            if (wasSlash && isStar) {
                urlIndex = normalizedUrl.indexOf('/', startIndex = urlIndex)
                if (urlIndex == -1) return true
            } else if (wasStar && isStar) {
                // A second consecutive star matches the rest only if it ends the pattern.
                return patternIndex == pattern.length - 1
            } else if (char != urlChar) {
                return false
            } else {
                urlIndex++
            }
            wasSlash = urlChar == '/'
            patternWasSlash = char == '/'
            patternIndex++
            wasStar = isStar
        }
        // URL text left over counts as consumed if it is only slashes.
        val complete = urlIndex == normalizedUrl.length || normalizedUrl.substring(urlIndex).all { it == '/' }
        val remaining = pattern.substring(patternIndex)
        return complete && (patternIndex == pattern.length || (remaining == "**" && patternWasSlash) || (remaining != "**" && remaining.removeSuffix("**").all { it == '/' }))
    }
}
