package dev.specto.android.core.internal.plugins

import dev.specto.android.core.internal.graph.graph
import dev.specto.android.core.internal.interactions.NativeInteractionTraceManager
import dev.specto.android.core.internal.native_.NativeTime
import dev.specto.proto.EntryGenerated.Entry

/**
 * Where a plugin logs the entries of the active trace. Entry times are relative to the trace's
 * reference time, its start.
 */
internal abstract class TraceLogger(val nativeTime: NativeTime = graph.nativeTime) {
    abstract fun log(entry: Entry)

    /**
     * The start of the active trace, or 0 without one.
     */
    val traceReferenceUptimeNs: Long
        get() = (graph.controller?.interactionTraceManager as NativeInteractionTraceManager?)
            ?._activeTrace?.referenceUptimeNs ?: 0L

    fun traceReferenceUptimeNs(): Long = traceReferenceUptimeNs

    fun elapsedSinceTraceReferenceNs(): Long = nativeTime.durationNs(traceReferenceUptimeNs, nativeTime.absoluteNs())
}
