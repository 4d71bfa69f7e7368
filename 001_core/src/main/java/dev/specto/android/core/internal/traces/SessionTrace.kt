/*
 * Reports session upload states to the native controller; queueing and cancelling store the path
 * it returns, while finishing keeps the current path.
 */
package dev.specto.android.core.internal.traces

internal class SessionTrace(filename: String) : Trace(filename) {
    override fun markUploadQueued() {
        filePath = controller.markSessionUploadQueued(filePath)
    }

    override fun markUploadCancelled() {
        filePath = controller.markSessionUploadCancelled(filePath)
    }

    override fun markUploadFinished() {
        controller.markSessionUploadFinished(filePath)
    }
}
