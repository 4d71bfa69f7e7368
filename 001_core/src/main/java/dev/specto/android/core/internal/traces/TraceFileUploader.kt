package dev.specto.android.core.internal.traces

/**
 * Uploads the trace files not uploaded yet.
 */
internal interface TraceFileUploader {
    fun uploadPendingTraces()
}
