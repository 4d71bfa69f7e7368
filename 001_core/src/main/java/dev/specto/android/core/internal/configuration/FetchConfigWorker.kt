/*
 * Downloads the global configuration in a WorkManager job, turns the hex text of a 200 response
 * into bytes and passes them to GlobalConfigurationManager, which stores, caches and broadcasts
 * them. For jobs tagged "AT_INIT", crash detection begins before the network call and ends in each
 * of the three response branches, so the fetch and apply steps fall inside that window. Status 200
 * succeeds only if both decoding and parsing work, retryable codes retry, and any other code
 * fails.
 */
package dev.specto.android.core.internal.configuration

import android.content.Context
import androidx.work.WorkerParameters
import dev.specto.android.core.internal.graph.graph
import dev.specto.android.core.internal.network.CAN_RETRY_RESPONSE_CODES
import dev.specto.android.core.internal.network.workers.IoExecutorWorker

internal class FetchConfigWorker(context: Context, private val params: WorkerParameters) :
    IoExecutorWorker(context, params) {
    override fun doWork(): Result {
        val initializationCrashDetector = graph.initializationCrashDetector
        val globalConfigurationManager = graph.globalConfigurationManager
        // The periodic job built by GlobalConfigurationManager adds no tags, so this is false for
        // those runs.
        val triggeredAtInit = params.tags.contains("AT_INIT")

        if (triggeredAtInit) {
            initializationCrashDetector.beginCrashDetection()
        }

        val response = service.getConfig()

        return when (response.responseCode) {
            200 -> {
                logger.info("Fetched new global configuration")

                val bytes = try {
                    // Decode the hex string two characters per byte
                    val hex = response.result
                    // Each pair of characters becomes one byte, e.g. "0aff" gives 2 bytes, 10 and
                    // -1, because toByte wraps 255. An odd last character is dropped since length
                    // / 2 rounds down, and a non-hex pair throws the exception caught below.
                    ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
                } catch (_: NumberFormatException) {
                    logger.error("The newly fetched global configuration could not be parsed as binary: ${response.result}")
                    null
                }

                // The && skips parsing when decoding failed, and setGlobalConfiguration returns
                // false for unparsable bytes after it has already stored the default.
                val success = bytes != null && globalConfigurationManager.setGlobalConfiguration(bytes)

                if (triggeredAtInit) {
                    initializationCrashDetector.endCrashDetection()
                }
                if (success) Result.success() else Result.failure()
            }
            in CAN_RETRY_RESPONSE_CODES -> {
                logger.error("Failed to fetch new global configuration, will retry later")

                if (triggeredAtInit) {
                    initializationCrashDetector.endCrashDetection()
                }

                // At most 3 retries are made
                if (runAttemptCount < 3) {
                    // runAttemptCount counts from 0, so attempts 0, 1 and 2 retry and the fourth
                    // run fails.
                    Result.retry()
                } else {
                    Result.failure()
                }
            }
            else -> {
                logger.error("Failed to fetch new global configuration, will retry later")

                if (triggeredAtInit) {
                    initializationCrashDetector.endCrashDetection()
                }

                Result.failure()
            }
        }
    }
}
