/*
 * Contract for the native recording engine. It covers sessions, traces keyed by interaction name,
 * spans, a consumer that can be started and stopped, and per-file upload state for sessions and
 * traces.
 */
package dev.specto.android.core.internal.native_

interface NativeController {
    fun startSession()

    fun endSession()

    fun sessionReferenceUptimeNs(): Long

    fun logSessionEntry(entry: ByteArray)

    /**
     * Start, annotate and end calls carry the event time in nanoseconds and a thread id;
     * abortTrace takes a serialized error instead.
     */
    fun startTrace(interactionName: String, timestampNs: Long, threadId: Long)

    fun annotateTrace(interactionName: String, key: String, value: String, timestampNs: Long, threadId: Long)

    fun endTrace(interactionName: String, timestampNs: Long, threadId: Long)

    fun abortTrace(interactionName: String, error: ByteArray)

    /**
     * The returned nullable id lets callers annotate or end this exact span through the WithId
     * methods rather than by name.
     */
    fun startSpan(name: String, timestampNs: Long, threadId: Long): BooleanArray?

    fun annotateSpan(name: String, key: String, value: String, timestampNs: Long, threadId: Long)

    fun annotateSpanWithId(id: BooleanArray?, key: String, value: String, timestampNs: Long, threadId: Long)

    fun endSpan(name: String, timestampNs: Long, threadId: Long)

    fun endSpanWithId(id: BooleanArray?, timestampNs: Long, threadId: Long)

    fun startConsuming()

    fun stopConsuming()

    fun cleanup()

    /**
     * Session and trace files each go through queued, cancelled and finished marks; only queued
     * and cancelled return a string.
     */
    fun unuploadedSessions(): Array<String>

    fun unuploadedTraces(): Array<String>

    fun markSessionUploadQueued(path: String): String

    fun markSessionUploadCancelled(path: String): String

    fun markSessionUploadFinished(path: String)

    fun markTraceUploadQueued(path: String): String

    fun markTraceUploadCancelled(path: String): String

    fun markTraceUploadFinished(path: String)
}
