/*
 * Records a sampled Android method trace between onStart and onEnd into a uniquely named file in a
 * dedicated directory, then parses it into a logged entry and deletes the file. onStart saves the
 * logger's elapsed time since the trace reference and starts sampling. onEnd stops sampling only
 * if it was started, logs the parsed trace with that start time in microseconds, and resets all
 * state. onAbort takes the same path as onEnd.
 */
package dev.specto.android.core.internal.plugins

import android.os.Debug
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.belay.Return
import dev.specto.belay.isNotNull
import dev.specto.belay.isTrue
import dev.specto.proto.ConfigurationGenerated
import dev.specto.proto.EntryGenerated
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.io.deleteRecursively
import kotlin.io.resolve

internal class AndroidTracePlugin(
  private val androidMethodTracesDir: File,
) : SimplePlugin(entryType = EntryGenerated.Entry.Type.ANDROID_TRACE) {

  private var startedMethodTracing: Boolean = false
  private var traceFile: File? = null
  private var onStartElapsedRelativeToStartDateNs: Long = -1L

  init {
    // mkdirs returns false when the directory already exists or cannot be created, so in that case
    // any files left from earlier runs are removed.
    if (!androidMethodTracesDir.mkdirs()) {
      androidMethodTracesDir.listFiles()?.forEach {
        it.deleteRecursively()
      }
    }
    onStartElapsedRelativeToStartDateNs = -1L
  }

  override fun onStart(configuration: ConfigurationGenerated.TraceConfiguration) {
    expect(Return) {
      val file = androidMethodTracesDir.resolve("specto-${UUID.randomUUID()}.trace")
      traceFile = file
      // Any failed check returns from the block early, which leaves startedMethodTracing false so
      // that onEnd skips stopping and parsing.
      isTrue(file.exists().not())

      val interval = isNotNull(intervalMs(configuration)).toInt()
      isTrue(interval > 0)
      // For example, a 10 ms interval becomes 10000 µs for the sampler.
      val intervalUs = TimeUnit.MILLISECONDS.toMicros(interval.toLong()).toInt()
      val logger = isNotNull(logger)
      onStartElapsedRelativeToStartDateNs = logger.elapsedSinceTraceReferenceNs()
      // Buffer size in bytes for the sampled method trace.
      Debug.startMethodTracingSampling(file.path, 3000000, intervalUs)
      startedMethodTracing = true
    }
  }

  override fun onEnd() {
    if (startedMethodTracing) {
      startedMethodTracing = false
      Debug.stopMethodTracing()
      logEntry { cancellable ->
        expect(Return { cancellable.cancel() }) {
          val traceFile = isNotNull(traceFile, "traceFile isn't null")
          isTrue(traceFile.exists(), "The Android method trace file exists")
          isTrue(
            onStartElapsedRelativeToStartDateNs >= 0,
            "onStartElapsedRelativeToStartDateNs was set")

          androidTrace = isNotNull(
            AndroidTraceParser.fromTraceFile(
              TimeUnit.NANOSECONDS.toMicros(
                onStartElapsedRelativeToStartDateNs
              ).toInt(), traceFile
            ), "The method trace is not null"
          )
        }
      }
    }
    // This also runs when tracing never started, and a null traceFile counts as a successful
    // delete.
    expect(traceFile?.delete() != false, "The method trace file was successfully deleted")
    traceFile = null
    // A value of -1 marks the start time as unset, which the >= 0 check in onEnd rejects.
    onStartElapsedRelativeToStartDateNs = -1L
  }

  override fun onAbort() {
    onEnd()
  }
}
