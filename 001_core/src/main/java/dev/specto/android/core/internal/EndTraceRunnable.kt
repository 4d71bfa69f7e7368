/*
 * Ends the named interaction trace through the controller's interaction trace manager, passing the
 * captured meta; unlike the span runnables, it neither casts to the native manager nor checks the
 * enabled flag before the call.
 */
package dev.specto.android.core.internal

import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.errorhandling.isTracingThread
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.traces.ApiCallMeta

internal class EndTraceRunnable(
    private val meta: ApiCallMeta,
    private val name: String,
) : Runnable {
    override fun run() {
        nullableGraph?.controller?.let { controller ->
            isTracingThread(expect)
            val interactionApiTraceManager = controller.interactionTraceManager
            interactionApiTraceManager.endTrace(name, meta)
        }
    }
}
