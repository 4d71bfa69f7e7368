/*
 * Provides entry points for spans and trace annotations. startSpan works synchronously on the
 * caller's thread and returns either a started native span handler or the no-op handler.
 * annotateTrace captures meta at once and hands the rest to executor. apiCallMetaCollector and
 * executor are set from outside, and while either is null, annotateTrace does nothing.
 */
package dev.specto.android.core.internal

import dev.specto.android.core.SpanHandler
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.errorhandling.isTracingThread
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.interactions.NativeInteractionTraceManager
import dev.specto.android.core.internal.interactions.Trace
import dev.specto.android.core.internal.traces.ApiCallMetaCollector
import dev.specto.android.core.internal.traces.NativeSpanHandler
import dev.specto.android.core.internal.traces.NoOpSpanHandler
import java.util.concurrent.ExecutorService

internal class SpectoAsync {
    var apiCallMetaCollector: ApiCallMetaCollector? = null
    var executor: ExecutorService? = null
    /**
     * Starts true; when false, startSpan returns the no-op handler and annotateTrace returns at
     * once.
     */
    var enabled: Boolean = true

    fun startSpan(name: String): SpanHandler {
        val graph = nullableGraph
        return if (enabled && graph != null) {
            // The !! throws if a graph exists without a controller.
            val controller = graph.controller!!
            val interactionApiTraceManager = controller.interactionTraceManager as NativeInteractionTraceManager
            synchronized(interactionApiTraceManager) {
                // The enabled flag is read under the manager's monitor; a disabled manager yields
                // NoOpSpanHandler through a non-local return.
                if (!interactionApiTraceManager._isEnabled) {
                    return NoOpSpanHandler
                }
            }
            // The handler is built from the manager's own collector, native controller and
            // executor rather than this class's fields, and it is started before being returned.
            NativeSpanHandler(
                interactionApiTraceManager.apiCallMetaCollector,
                interactionApiTraceManager.nativeController,
                interactionApiTraceManager.tracingExecutor,
                name
            ).also { it.start() }
        } else {
            NoOpSpanHandler
        }
    }

    fun annotateTrace(interactionName: String, key: String, value: String) {
        if (!enabled) {
            return
        }
        if (apiCallMetaCollector == null) {
            return
        }
        // Meta is collected on the calling thread, so its timestamp and thread id describe the
        // call site rather than the executor thread.
        val meta = apiCallMetaCollector?.collect()
        if (meta == null) {
            return
        }
        if (executor != null) {
            executor?.execute {
                nullableGraph?.controller?.let { controller ->
                    isTracingThread(expect)
                    val interactionApiTraceManager = controller.interactionTraceManager as NativeInteractionTraceManager
                    isTracingThread(expect)
                    synchronized(interactionApiTraceManager) {
                        if (interactionApiTraceManager._isEnabled) {
                            val trace = interactionApiTraceManager._activeTrace
                            // The annotation is made only if the active trace has the same name
                            // and has not timed out; a disabled manager skips both the annotation
                            // and the warning.
                            if (trace != null && trace.interactionName == interactionName &&
                                trace.status != Trace.Status.TIMED_OUT
                            ) {
                                interactionApiTraceManager.nativeController.annotateTrace(
                                    interactionName, key, value, meta.timestampNs, meta.threadId
                                )
                            } else {
                                interactionApiTraceManager.logger.warn(
                                    "The trace \"$interactionName\" was annotated but it is not active"
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
