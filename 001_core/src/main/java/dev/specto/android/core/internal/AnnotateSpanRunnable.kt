/*
 * Forwards one span annotation to the native controller, but only when the graph, its controller
 * and the native interaction manager all exist and the manager is enabled. It passes the timestamp
 * and thread id captured in meta, not those of the running thread.
 */
package dev.specto.android.core.internal

import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.errorhandling.isTracingThread
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.interactions.NativeInteractionTraceManager
import dev.specto.android.core.internal.traces.ApiCallMeta

internal class AnnotateSpanRunnable(
    private val meta: ApiCallMeta,
    private val name: String,
    private val key: String,
    private val value: String,
) : Runnable {
    override fun run() {
        nullableGraph?.controller?.let { controller ->
            isTracingThread(expect)
            val interactionApiTraceManager = controller.interactionTraceManager as NativeInteractionTraceManager
            isTracingThread(expect)
            synchronized(interactionApiTraceManager) {
                if (!interactionApiTraceManager._isEnabled) {
                    // This is a non-local return from run(): annotateSpan is skipped, and leaving
                    // the block releases the monitor.
                    return
                }
            }
            interactionApiTraceManager.nativeController.annotateSpan(name, key, value, meta.timestampNs, meta.threadId)
        }
    }
}
