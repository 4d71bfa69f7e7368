/*
 * Allows at most one active trace. A start forwards the caller's timestamp and thread to the
 * native controller, counts a producer on the trace file manager, and schedules a timeout on the
 * tracing executor. Each ACTIVE trace holds one producer count, released once: on end if still
 * ACTIVE, or on timeout, which sets TIMED_OUT. State changes are @Synchronized, so the timeout
 * task and API calls can't interleave.
 */
package dev.specto.android.core.internal.interactions

import dev.specto.android.core.internal.logging.Logger
import dev.specto.android.core.internal.native_.NativeController
import dev.specto.android.core.internal.native_.NativeControllerImpl
import dev.specto.android.core.internal.traces.ApiCallMeta
import dev.specto.android.core.internal.traces.ApiCallMetaCollector
import dev.specto.android.core.internal.traces.TraceFileManager
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Records interaction traces through the native library. State is guarded by this object's
 * monitor, which the runnables also take.
 */
internal class NativeInteractionTraceManager(
    lazyNativeController: Lazy<NativeController>,
    val apiCallMetaCollector: ApiCallMetaCollector,
    val tracingExecutor: ScheduledExecutorService,
    val logger: Logger,
    lazyTraceFileManager: Lazy<TraceFileManager>,
) : InteractionTraceManager {
    val nativeController: NativeController by lazyNativeController

    private val traceFileManager by lazyTraceFileManager

    /**
     * Off until a global configuration that enables the SDK is in force.
     */
    @Volatile
    var _isEnabled = false

    @Volatile
    var _activeTrace: Trace? = null

    override val activeTrace: String?
        get() = _activeTrace?.interactionName

    @Synchronized
    fun setEnabled(enabled: Boolean) {
        _isEnabled = enabled
    }

    @Synchronized
    override fun startTrace(name: String, automaticTrace: Boolean, meta: ApiCallMeta) {
        // A start while disabled is dropped; endTrace has no such check, so a trace started
        // earlier can still end.
        if (!_isEnabled) {
            return
        }
        val activeTrace = _activeTrace
        // A second start is refused, not queued; the running trace is left as is.
        if (activeTrace != null) {
            logger.warn("The trace \"$name\" was started while the trace \"${activeTrace.interactionName}\" is active")
            return
        }
        val trace = Trace(name, meta.timestampNs)
        _activeTrace = trace
        // The producer count is raised before the native trace starts.
        traceFileManager.incrementActiveTraceProducers()
        nativeController.startTrace(name, meta.timestampNs, meta.threadId)
        // The timeout task holds this exact Trace, so it can tell whether the same trace is still
        // active 30,000 ms later.
        trace.timeout = tracingExecutor.schedule({ timeOut(trace) }, TRACE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    override fun endTrace(name: String, meta: ApiCallMeta) {
        val trace = _activeTrace
        if (trace == null || trace.interactionName != name) {
            logger.warn("The trace \"$name\" was ended but it is not active")
            return
        }
        // cancel(false) doesn't interrupt a timeout already running; that task waits on the
        // monitor, then finds _activeTrace cleared and returns.
        trace.timeout?.cancel(false)
        // A timed-out trace was already written and released its producer count, so both steps are
        // skipped here.
        if (trace.status == Trace.Status.ACTIVE) {
            nativeController.endTrace(name, meta.timestampNs, meta.threadId)
            traceFileManager.decrementActiveTraceProducers()
        }
        // Cleared in both cases, so a timed-out trace blocks new starts until it is ended by name.
        _activeTrace = null
    }

    @Synchronized
    private fun timeOut(trace: Trace) {
        // Compared by identity, so a stale timeout from an earlier trace with the same name does
        // nothing.
        if (_activeTrace !== trace || trace.status != Trace.Status.ACTIVE) {
            return
        }
        trace.status = Trace.Status.TIMED_OUT
        logger.warn("The trace \"${trace.interactionName}\" timed out")
        (nativeController as NativeControllerImpl).timeoutTrace(trace.interactionName)
        traceFileManager.decrementActiveTraceProducers()
    }

    companion object {
        /**
         * A trace still running after this long is written as timed out.
         */
        const val TRACE_TIMEOUT_MS = 30_000L
    }
}
