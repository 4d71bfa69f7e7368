/*
 * Reports interaction-trace upload states to the native controller; queueing and cancelling adopt
 * the path it returns, while finishing leaves the path unchanged.
 */
package dev.specto.android.core.internal.traces

internal class InteractionTrace(filename: String) : Trace(filename) {
    override fun markUploadQueued() {
        filePath = controller.markTraceUploadQueued(filePath)
    }

    override fun markUploadCancelled() {
        filePath = controller.markTraceUploadCancelled(filePath)
    }

    override fun markUploadFinished() {
        controller.markTraceUploadFinished(filePath)
    }
}
