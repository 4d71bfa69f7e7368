/*
 * Uploads pending traces with argument 0 when an uploader exists, then wakes one thread waiting on
 * lock, even when no upload ran.
 */
package dev.specto.android.core.internal

import dev.specto.android.core.internal.graph.nullableGraph

internal class UploadTracesRunnable(async: SpectoAsync, private val lock: Any, timeoutMs: Long) : Runnable {
    override fun run() {
        nullableGraph?.let { graph ->
            graph.directTraceFileUploader?.uploadPendingTraces(0)
        }
        // Object.notify needs the caller to hold lock's monitor, hence the synchronized block.
        synchronized(lock) {
            (lock as java.lang.Object).notify()
        }
    }
}
