/*
 * Schedules uploads through WorkManager: each call builds a one-time TraceUploadWorker request,
 * with constraints read from the global configuration at call time, and enqueues it under a fixed
 * unique name, so callers return without uploading.
 */
package dev.specto.android.core.internal.traces

import android.app.Application
import androidx.annotation.AnyThread
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dev.specto.android.core.internal.configuration.GlobalConfigurationManager
import dev.specto.android.core.internal.logging.Logger

/**
 * A [TraceFileUploader] that schedules a [TraceUploadWorker] to upload pending traces once the
 * battery is not low and a network is available (any connection if cellular trace upload is
 * enabled, otherwise an unmetered one).
 */
@AnyThread
internal class WorkerTraceFileUploader(
    private val application: Application,
    private val globalConfigurationManager: GlobalConfigurationManager,
    private val logger: Logger
) : TraceFileUploader {

    override fun uploadPendingTraces() {
        val workManager = WorkManager.getInstance(application)
        val uploadWorkRequest = OneTimeWorkRequest.Builder(TraceUploadWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(
                        when {
                            // Cellular uploads need both the configuration enabled and the
                            // cellular flag; if either is false, e.g. enabled but flag off, the
                            // work waits for an unmetered network.
                            globalConfigurationManager.getGlobalConfiguration().let {
                                it.enabled && it.traceUpload.cellularTraceUploadEnabled
                            } -> NetworkType.CONNECTED
                            else -> NetworkType.UNMETERED
                        }
                    )
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()
        // REPLACE cancels any pending or running work with this name, so repeated calls leave one
        // scheduled upload whose constraints reflect the latest configuration.
        workManager.enqueueUniqueWork(
            "specto-trace-upload",
            ExistingWorkPolicy.REPLACE,
            uploadWorkRequest
        )
        logger.debug("Queued trace upload")
    }
}
