package dev.specto.android.core.internal.traces

/**
 * Uploads new trace files through [uploader], but not while a trace is being recorded: an upload
 * asked for meanwhile waits until the last trace ends.
 */
internal class DefaultTraceFileManager(private val uploader: TraceFileUploader) : TraceFileManager {
    private var activeTraceProducers = 0
    private var uploadPending = false

    @Synchronized
    override fun incrementActiveTraceProducers() {
        activeTraceProducers++
    }

    @Synchronized
    override fun decrementActiveTraceProducers() {
        activeTraceProducers--
        if (activeTraceProducers == 0 && uploadPending) {
            uploadPending = false
            uploadPendingTraces()
        }
    }

    @Synchronized
    override fun onNewTraceFile() {
        if (activeTraceProducers == 0) {
            uploadPendingTraces()
        } else {
            uploadPending = true
        }
    }

    override fun uploadPendingTraces() = uploader.uploadPendingTraces()
}
