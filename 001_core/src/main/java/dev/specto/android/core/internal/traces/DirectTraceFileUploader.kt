/*
 * Runs one upload pass for background work and reports the outcome as a ListenableWorker.Result.
 * Session traces are listed before interaction traces, split into batches, and posted one envelope
 * per batch through the service. The first failed batch ends the pass, so the batches after it are
 * never queued and stay pending for a later pass.
 */
package dev.specto.android.core.internal.traces

import androidx.work.ListenableWorker
import dev.specto.android.core.internal.configuration.GlobalConfigurationManager
import dev.specto.android.core.internal.logging.Logger
import dev.specto.android.core.internal.native_.NativeController
import dev.specto.android.core.internal.network.CAN_RETRY_RESPONSE_CODES
import dev.specto.android.core.internal.network.SERVER_NON_ERROR_RANGE
import dev.specto.android.core.internal.network.SpectoService

/**
 * Uploads the pending session and interaction traces now, in envelopes of at most the configured
 * batch size. Each trace is marked queued while it is sent, then finished, or cancelled so that a
 * later upload sends it again.
 */
internal class DirectTraceFileUploader(
    private val nativeController: NativeController,
    private val service: SpectoService,
    private val globalConfigurationManager: GlobalConfigurationManager,
    private val logger: Logger,
) {
    @Synchronized
    fun uploadPendingTraces(runAttemptCount: Int): ListenableWorker.Result {
        val traces: List<Trace> = nativeController.unuploadedSessions().map(::SessionTrace) +
            nativeController.unuploadedTraces().map(::InteractionTrace)
        // chunked needs a size of at least 1, so a configured 0 is raised to 1; with 5 traces and
        // a size of 2, the batches hold 2, 2 and 1.
        val batchSize = globalConfigurationManager.getGlobalConfiguration().traceUpload.maxBatchSize.coerceAtLeast(1)
        for (batch in traces.chunked(batchSize)) {
            batch.forEach { it.markUploadQueued() }
            val response = service.postEnvelopeTraces(
                batch.filterIsInstance<SessionTrace>().map { it.getFile() },
                batch.filterIsInstance<InteractionTrace>().map { it.getFile() },
            )
            // A null response counts as a failure, the same as any code outside the non-error
            // range.
            if (response != null && response.responseCode in SERVER_NON_ERROR_RANGE) {
                batch.forEach { it.markUploadFinished() }
                logger.info("Uploaded ${batch.size} traces")
            } else {
                batch.forEach { it.markUploadCancelled() }
                logger.warn("Failed to upload traces: ${response?.responseCode} ${response?.message}")
                // Retries only for a retryable code while runAttemptCount is 0, 1 or 2; on the run
                // with count 3 the work fails instead.
                return if (response != null && response.responseCode in CAN_RETRY_RESPONSE_CODES && runAttemptCount < 3) {
                    ListenableWorker.Result.retry()
                } else {
                    ListenableWorker.Result.failure()
                }
            }
        }
        return ListenableWorker.Result.success()
    }
}
