/*
 * Starts the named interaction trace through the controller's interaction trace manager, passing
 * true and the captured meta; with no graph or controller it does nothing.
 */
package dev.specto.android.core.internal

import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.errorhandling.isTracingThread
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.traces.ApiCallMeta

internal class StartTraceRunnable(
    private val meta: ApiCallMeta,
    private val interactionName: String,
) : Runnable {
    override fun run() {
        nullableGraph?.controller?.let { controller ->
            isTracingThread(expect)

            val interactionApiTraceManager = controller.interactionTraceManager
            interactionApiTraceManager.startTrace(interactionName, true, meta)
        }
    }
}
