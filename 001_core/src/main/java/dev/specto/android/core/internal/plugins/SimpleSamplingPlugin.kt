/*
 * Runs a plugin's sampling on the shared executor. onStart submits a task that either calls onTick
 * once (no interval) or schedules onTick repeatedly at a fixed delay. startFuture keeps that
 * submitted task, whose result is the schedule or null, so onEnd and onAbort can cancel what it
 * produced.
 */
package dev.specto.android.core.internal.plugins

import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import dev.specto.proto.EntryGenerated.Entry
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal abstract class SimpleSamplingPlugin(entryType: Entry.Type) : SimplePlugin(entryType) {

  @JvmField
  var startFuture: Future<ScheduledFuture<*>?>? = null

  open fun Entry.Builder.buildEntry(cancellable: Cancellable) {}

  /**
   * Logs one sample; by default an entry built by [buildEntry].
   */
  open fun onTick() {
    logEntry { cancellable -> buildEntry(cancellable) }
  }

  override fun onStart(configuration: TraceConfiguration) {
    startFuture = executor.submit<ScheduledFuture<*>?> {
      when (val intervalMs = intervalMs(configuration)) {
        null -> {
          // No sampling interval: log a single entry immediately, nothing to schedule.
          onTick()
          null
        }
        else -> executor.scheduleWithFixedDelay(
            { onTick() },
            /* initialDelay= */ 0,
            /* delay= */ intervalMs.toLong(),
            TimeUnit.MILLISECONDS
        )
      }
    }
  }

  override fun onEnd() {
    // If the submitted task has finished, cancel the schedule it returned (a null result skips
    // this). Otherwise cancel the submitted task itself, without interrupting it.
    if (startFuture?.isDone == true) {
      startFuture?.get()?.cancel(false)
    } else {
      startFuture?.cancel(false)
    }
    // Cleared so that repeated onEnd or onAbort calls do nothing.
    startFuture = null
  }

  override fun onAbort() {
    onEnd()
  }
}
