/*
 * Builds the SDK's internal log into a compressed file and posts it to the server as background
 * work. The native logger writes the compressed file into a fixed temp path under the root
 * directory, and the worker's service uploads it. The response code picks among success, retry and
 * failure. The temp file is deleted on every path that reaches an upload response.
 */
package dev.specto.android.core.internal.logging

import android.content.Context
import androidx.work.WorkerParameters
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.graph.graph
import dev.specto.android.core.internal.network.CAN_RETRY_RESPONSE_CODES
import dev.specto.android.core.internal.network.workers.IoExecutorWorker

internal class LogUploadWorker(context: Context, params: WorkerParameters) : IoExecutorWorker(context, params) {
    override fun doWork(): Result {
        val files = (graph as DefaultGraph).files
        val nativeLogger = (graph as DefaultGraph).nativeLogger

        val tempFile = files.rootDir.resolve("upload_logs.txt")
        // Clears any file left by an earlier run so the native logger starts from an empty path.
        if (tempFile.exists()) tempFile.delete()

        if (!nativeLogger.createCompressedLogFile(tempFile.absolutePath)) {
            logger.warn("Failed to create a compressed log file for upload")
            // If compression fails, the work is retried and no upload is attempted.
            return Result.retry()
        }

        logger.info("Specto detected an internal error and is uploading a log to its server in order to troubleshoot. This log contains no sensitive information related to the application or its users")
        val response = service.postLog(tempFile)

        return when (response.responseCode) {
            200 -> {
                tempFile.delete()
                // This return leaves doWork directly, so the success path skips the warning in the
                // also block.
                return Result.success()
            }
            in CAN_RETRY_RESPONSE_CODES -> if (runAttemptCount < 3) {
                Result.retry()
            } else {
                Result.failure()
            }
            else -> Result.failure()
        }.also {
            // Runs only for retry and failure results; on a retry the compressed file is rebuilt
            // next time.
            logger.warn("Failed to upload log")
            tempFile.delete()
        }
    }
}
