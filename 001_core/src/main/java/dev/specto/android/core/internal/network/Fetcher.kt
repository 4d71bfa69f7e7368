package dev.specto.android.core.internal.network

/**
 * Sends a [Request], with a bearer token when one is given.
 */
internal interface Fetcher {
    fun fetch(request: Request, authToken: String? = null): Response
}
