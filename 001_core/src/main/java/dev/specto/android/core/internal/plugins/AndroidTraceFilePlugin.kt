/*
 * Records a sampled Android method trace between onStart and onEnd, then logs the trace file's
 * bytes as an entry. onStart creates a new file path, records a start offset and begins sampling.
 * onEnd stops tracing and writes the entry, but only if tracing had started. It then deletes the
 * file and resets the shared fields, so the next onStart begins fresh. onAbort runs the same
 * cleanup.
 */
package dev.specto.android.core.internal.plugins

import android.os.Debug
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.belay.Return
import dev.specto.belay.isNotNull
import dev.specto.belay.isTrue
import dev.specto.proto.AndroidtraceGenerated.AndroidTraceFile
import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import dev.specto.proto.EntryGenerated.Entry
import com.google.protobuf.ByteString
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.io.deleteRecursively
import kotlin.io.resolve

internal class AndroidTraceFilePlugin(
    val androidMethodTracesDir: File,
) : SimplePlugin(Entry.Type.ANDROID_TRACE_FILE) {
    /** Will only be touched on [onStart], [onEnd], and in `entryWriter` run within [onEnd]. */
    var traceFile: File? = null
    var onStartElapsedRelativeToInteractionStartDateNs = -1L
    var startedMethodTracing = false

    init {
        // mkdirs returns false when the directory already exists, and in that case any trace files
        // left from earlier runs are deleted.
        if (!androidMethodTracesDir.mkdirs()) {
            for (file in androidMethodTracesDir.listFiles().orEmpty()) {
                file.deleteRecursively()
            }
        }
    }

    override fun onStart(configuration: TraceConfiguration) {
        expect(Return) {
            // The file is stored in traceFile before the checks below, so onEnd still deletes it
            // if a later check stops onStart early.
            val file = androidMethodTracesDir.resolve("specto-${UUID.randomUUID()}.trace")
            traceFile = file
            isTrue(!file.exists())
            val intervalMs: Int = isNotNull(intervalMs(configuration))
            isTrue(intervalMs > 0)
            // For example, 10 ms becomes 10,000 µs.
            val intervalUs = TimeUnit.MILLISECONDS.toMicros(intervalMs.toLong()).toInt()
            // This requires a non-null logger. It measures the time from the trace reference point
            // to now, which the entry uses to place the trace on the interaction's timeline.
            onStartElapsedRelativeToInteractionStartDateNs = with(isNotNull(logger)) {
                nativeTime.durationNs(traceReferenceUptimeNs(), nativeTime.absoluteNs())
            }
            Debug.startMethodTracingSampling(
                /* tracePath = */ file.path,
                /* bufferSize = */ 3_000_000,
                /* intervalUs = */ intervalUs
            )
            // The flag is set only after tracing has really started, so onEnd does not stop or log
            // a trace that never began.
            startedMethodTracing = true
        }
    }

    override fun onEnd() {
        if (startedMethodTracing) {
            // The flag is cleared first, so a repeated onEnd or onAbort does not stop tracing
            // twice.
            startedMethodTracing = false
            Debug.stopMethodTracing()
            logEntry { cancellable ->
                expect(Return { cancellable.cancel() }) {
                    val file = isNotNull(traceFile, "traceFile isn't null")
                    isTrue(file.exists(), "The Android method trace file exists")
                    isTrue(
                        onStartElapsedRelativeToInteractionStartDateNs >= 0L,
                        "onStartElapsedRelativeToStartDateNs was set"
                    )
                    // The whole trace file is read into memory as a ByteString.
                    val fileBytes = FileInputStream(file).use { ByteString.readFrom(it) }
                    androidTraceFile = AndroidTraceFile.newBuilder()
                        .setOnStartElapsedRelativeToInteractionStartDateNs(
                            onStartElapsedRelativeToInteractionStartDateNs
                        )
                        .setFile(fileBytes)
                        .build()
                }
            }
        }
        // The result is null when no file was assigned or created, and the check accepts that case.
        val deleted = traceFile?.takeIf { it.exists() }?.delete()
        expect(deleted != false, "The method trace file was successfully deleted")
        traceFile = null
        // -1 is the unset value that the entry writer's check rejects.
        onStartElapsedRelativeToInteractionStartDateNs = -1L
    }

    override fun onAbort() {
        onEnd()
    }
}
