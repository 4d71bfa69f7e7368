package dev.specto.android.core.internal.extensions

import dev.specto.android.core.internal.network.Request
import java.net.HttpURLConnection

/**
 * Sets the header unless the request's own headers already hold it.
 */
internal fun HttpURLConnection.setHeaderIfUnset(key: String, value: String, request: Request) {
    if (request.headers.keys.none { it.equals(key, ignoreCase = true) }) {
        setRequestProperty(key, value)
    }
}
