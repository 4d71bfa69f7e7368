package dev.specto.android.core

/**
 * A span started by [Specto.startSpan].
 */
interface SpanHandler {
    fun annotate(key: String, value: String)

    fun end()
}
