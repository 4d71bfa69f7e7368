/*
 * Base class for a plugin that owns one entry type and follows a trace's lifecycle. start checks
 * that the plugin is idle and enabled by the configuration, stores the logger and configuration,
 * then calls onStart. end and abort both go through the private end, which calls onEnd or onAbort
 * and then clears that state. While active, subclasses call logEntry: buildEntry stamps timing,
 * thread and type, runs the caller's builder lambda, can record how long building took, and hands
 * the entry to the logger.
 */
package dev.specto.android.core.internal.plugins

import android.os.Process
import androidx.annotation.VisibleForTesting
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.graph.graph
import dev.specto.android.core.internal.native_.NativeTime
import dev.specto.belay.Continue
import dev.specto.belay.Return
import dev.specto.belay.isFalse
import dev.specto.belay.isNotNull
import dev.specto.belay.isNull
import dev.specto.belay.isTrue
import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import dev.specto.proto.EntryGenerated
import dev.specto.proto.EntryGenerated.Entry
import dev.specto.proto.EntryGenerated.Entry.Builder as EntryBuilder
import dev.specto.proto.EntryGenerated.Entry.Type.ANDROID_FRAMES
import dev.specto.proto.EntryGenerated.Entry.Type.ANDROID_TRACE
import dev.specto.proto.EntryGenerated.Entry.Type.ANDROID_TRACE_FILE
import dev.specto.proto.EntryGenerated.Entry.Type.ANR_INFO
import dev.specto.proto.EntryGenerated.Entry.Type.BACKTRACE
import dev.specto.proto.EntryGenerated.Entry.Type.CPU_INFO
import dev.specto.proto.EntryGenerated.Entry.Type.MEMORY_FOOTPRINT
import dev.specto.proto.EntryGenerated.Entry.Type.MEMORY_PRESSURE
import dev.specto.proto.EntryGenerated.Entry.Type.NETWORK_REQUEST
import java.util.concurrent.ScheduledExecutorService

/** A plugin in a 1:1 relationship with a single enabled entry type */
internal abstract class SimplePlugin(
  val entryType: EntryGenerated.Entry.Type,
  private val nativeTime: NativeTime = graph.nativeTime,
  protected val executor: ScheduledExecutorService = graph.executors.tracing,
) : Plugin {
  /**
   * Set to true only by start and back to false only by end, so it tracks whether logger and
   * configuration are populated.
   */
  final override var isActive = false
    private set

  var logger: TraceLogger? = null
    private set

  var configuration: TraceConfiguration? = null
    private set

  /**
   * Entry types not listed here, BACKTRACE included, are never enabled by this default mapping.
   */
  override fun shouldEnable(configuration: TraceConfiguration): Boolean =
    when (entryType) {
      ANR_INFO -> configuration.anr.enabled
      CPU_INFO -> configuration.cpu.enabled
      MEMORY_PRESSURE -> configuration.memoryPressure.enabled
      MEMORY_FOOTPRINT -> configuration.memoryFootprint.enabled
      ANDROID_FRAMES -> configuration.androidFrames.enabled
      NETWORK_REQUEST -> configuration.network.enabled
      ANDROID_TRACE_FILE, ANDROID_TRACE -> configuration.androidTrace.enabled
      else -> false
    }

  /**
   * If any check fails, the rest of the block is skipped, so a second start without end changes
   * nothing. State is assigned before onStart, so entries logged from inside onStart already pass
   * the isActive check.
   */
  override fun start(logger: TraceLogger, configuration: TraceConfiguration) {
    expect(Return) {
      isFalse(isActive)
      isNull(this@SimplePlugin.logger)
      isNull(this@SimplePlugin.configuration)
      isTrue(shouldEnable(configuration))

      isActive = true
      this@SimplePlugin.logger = logger
      this@SimplePlugin.configuration = configuration

      onStart(configuration)
    }
  }

  /**
   * Lifecycle responsibilities:
   *
   * - Implementors may begin collecting new entries
   * - Throw any errors that would prevent starting a trace
   *
   * Lifecycle guarantees:
   *
   * - Cannot be called without a matching call to [onEnd] (or [onAbort]) after
   *   the last time either method was called
   */
  protected abstract fun onStart(configuration: TraceConfiguration)

  override fun end() {
    end(aborted = false)
  }

  /**
   * Lifecycle responsibilities:
   *
   * - Implementors should stop collecting new entries
   */
  protected abstract fun onEnd()

  override fun abort() {
    end(aborted = true)
  }

  /**
   * Lifecycle responsibilities:
   *
   * - Implementors should clean up any persistent resources, if any
   */
  protected abstract fun onAbort()

  /**
   * Turns a rate in Hz into a period in milliseconds by integer division. For example, 4 Hz gives
   * 250, 3 Hz gives 333, and 0 or a negative rate gives null, which means no periodic work.
   */
  protected fun intervalMs(configuration: TraceConfiguration): Int? {
    var freqHz =
      when (entryType) {
        ANR_INFO -> configuration.anr.samplingRateHz
        CPU_INFO -> configuration.cpu.samplingRateHz
        MEMORY_FOOTPRINT -> configuration.memoryFootprint.samplingRateHz
        ANDROID_FRAMES -> configuration.androidFrames.aggregationRateHz
        BACKTRACE -> configuration.backtrace.samplingRateHz
        ANDROID_TRACE_FILE, ANDROID_TRACE -> configuration.androidTrace.samplingRateHz
        else -> {
          // Reports the failure and falls back to 0 Hz, so the caller gets null instead of an
          // interval.
          expect.fail("Unsupported entry type for sampling: $entryType")
          0
        }
      }
    // Clamp value before converting to interval
    expect(freqHz >= 0) { freqHz = 0 }

    return when (freqHz) {
      0 -> null
      else -> 1000 / freqHz
    }
  }

  /**
   * Continue means failed checks are only reported, so the hook runs and the state is reset even
   * after an unmatched end or abort.
   */
  private fun end(aborted: Boolean) {
    expect(Continue) {
      isTrue(isActive)
      isNotNull(logger)
      isNotNull(configuration)
    }
    when (aborted) {
      true -> onAbort()
      false -> onEnd()
    }
    isActive = false
    configuration = null
    logger = null
  }

  /**
   * Does nothing outside an active trace. A cancelled build yields null and nothing is logged.
   */
  protected fun logEntry(
    groupId: String = "",
    builder: EntryBuilder.(Cancellable) -> Unit = {},
  ) {
    expect(Return) {
      isTrue(
        isActive,
        "An entry of type $entryType was logged but there is no active trace",
      )
      val logger = isNotNull(logger)
      buildEntry(groupId, builder)?.run { logger.log(this) }
    }
  }

  @VisibleForTesting
  fun buildEntry(
    groupId: String,
    function: EntryBuilder.(Cancellable) -> Unit,
  ): Entry? {
    return expect(Return(null)) {
      isTrue(isActive)
      val logger = isNotNull(logger)
      val configuration: TraceConfiguration = isNotNull(configuration)
      val builder =
        when (configuration.measureCost) {
          false -> {
            val builder =
              try {
                entryBuilder(logger, groupId, function)
              } catch (e: EntryBuilderCancellationException) {
                return null
              }
            return builder.build()
          }
          true -> {
            // The timed span covers both the builder setup and the caller's lambda. A negative
            // duration is clamped to 0 before it is stored.
            val start = nativeTime.absoluteNs()
            val builder =
              try {
                entryBuilder(logger, groupId, function)
              } catch (e: EntryBuilderCancellationException) {
                return null
              }
            var cost: Long = nativeTime.run { durationNs(start, absoluteNs()) }
            expect(cost >= 0) { cost = 0 }
            builder.setCostNs(cost).build()
          }
        }
      builder
    }
  }

  private fun entryBuilder(
    traceLogger: TraceLogger,
    groupId: String,
    function: EntryBuilder.(Cancellable) -> Unit,
  ): EntryBuilder {
    // Elapsed time is measured from the logger's trace reference uptime using the logger's own
    // NativeTime, not the plugin's.
    val builder =
      EntryGenerated.Entry.newBuilder()
        .setElapsedRelativeToStartDateNs(
          traceLogger.nativeTime.durationNs(
            traceLogger.traceReferenceUptimeNs(),
            traceLogger.nativeTime.absoluteNs(),
          )
        )
        .setTid(Process.myTid())
        .setType(entryType)
        .setGroupId(groupId)
    // The lambda may call Cancellable.cancel, which throws; buildEntry catches that and returns
    // null.
    function(builder, Cancellable)
    return builder
  }

  /**
   * Passed to every builder lambda so it can abandon an entry midway. cancel never returns.
   */
  object Cancellable {
    /** Although not public API, we want to show a useful error message. */
    @Suppress("UnusedPrivateClass") // It's not unused.
    private class Cause : Throwable("EntryBuilder cancelled using cancelBuilder().")

    fun cancel(): Nothing {
      throw EntryBuilderCancellationException(Cause())
    }
  }

  /**
   * Private, so only the catch blocks in buildEntry deal with it; the message is carried by the
   * Cause.
   */
  private class EntryBuilderCancellationException(
    override val cause: Throwable,
  ) : RuntimeException()
}
