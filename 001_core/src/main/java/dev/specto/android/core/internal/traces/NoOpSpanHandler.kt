package dev.specto.android.core.internal.traces

import dev.specto.android.core.SpanHandler

/**
 * What callers get while the SDK isn't tracing.
 */
internal object NoOpSpanHandler : SpanHandler {
    override fun annotate(key: String, value: String) {}

    override fun end() {}
}
