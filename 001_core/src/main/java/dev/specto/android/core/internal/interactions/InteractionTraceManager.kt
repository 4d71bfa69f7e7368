package dev.specto.android.core.internal.interactions

import dev.specto.android.core.internal.traces.ApiCallMeta

/**
 * Starts and ends interaction traces, one at a time, on the tracing thread.
 */
internal interface InteractionTraceManager {
    /**
     * The name of the trace in progress, if any.
     */
    val activeTrace: String?

    fun startTrace(name: String, automaticTrace: Boolean, meta: ApiCallMeta)

    fun endTrace(name: String, meta: ApiCallMeta)
}
