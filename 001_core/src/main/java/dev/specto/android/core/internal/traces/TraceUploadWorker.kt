/*
 * Runs as a WorkManager worker on the I/O executor and hands the upload to the graph's direct
 * uploader, returning that uploader's result.
 */
package dev.specto.android.core.internal.traces

import android.content.Context
import androidx.work.WorkerParameters
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.graph.graph
import dev.specto.android.core.internal.network.workers.IoExecutorWorker

internal class TraceUploadWorker(context: Context, params: WorkerParameters) :
    IoExecutorWorker(context, params) {
    override fun doWork(): Result {
        // The graph must be a DefaultGraph; runAttemptCount tells the uploader how many earlier
        // attempts this work has had.
        return (graph as DefaultGraph).directTraceFileUploader.uploadPendingTraces(runAttemptCount)
    }
}
