/*
 * Ends a named span in the native controller, stamped with the time and thread captured in meta;
 * nothing happens when the graph or controller is absent.
 */
package dev.specto.android.core.internal

import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.errorhandling.isTracingThread
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.interactions.NativeInteractionTraceManager
import dev.specto.android.core.internal.traces.ApiCallMeta

internal class EndSpanRunnable(
    private val meta: ApiCallMeta,
    private val name: String,
) : Runnable {
    override fun run() {
        nullableGraph?.controller?.let { controller ->
            isTracingThread(expect)
            val manager = controller.interactionTraceManager as NativeInteractionTraceManager
            isTracingThread(expect)
            synchronized(manager) {
                if (!manager._isEnabled) {
                    // This returns from run() itself, so a disabled manager means endSpan is never
                    // called; the call below runs only after the monitor has been released.
                    return
                }
            }
            manager.nativeController.endSpan(name, meta.timestampNs, meta.threadId)
        }
    }
}
