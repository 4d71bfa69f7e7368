/*
 * Holds a network response's status code, message and result as text.
 */
package dev.specto.android.core.internal.network

internal data class Response(
    val responseCode: Int,
    val message: String,
    val result: String
)
