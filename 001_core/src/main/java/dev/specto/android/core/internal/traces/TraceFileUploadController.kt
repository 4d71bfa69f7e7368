package dev.specto.android.core.internal.traces

/**
 * Told of each trace file the native side writes.
 */
internal interface TraceFileUploadController {
    fun onNewTraceFile()
}
