package dev.specto.android.core.internal.traces

/**
 * Adds a count of active trace producers to upload control and uploading.
 */
internal interface TraceFileManager : TraceFileUploadController, TraceFileUploader {
    fun incrementActiveTraceProducers()
    fun decrementActiveTraceProducers()
}
