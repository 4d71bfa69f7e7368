/*
 * Hands each trace-written callback to an executor, which passes the new trace file on to the
 * trace file manager.
 */
package dev.specto.android.core.internal.native_

import dev.specto.android.core.internal.traces.TraceFileManager
import java.util.concurrent.ExecutorService

internal class ImmediateUploadTraceFileObserver(private val executor: ExecutorService, lazyTraceFileManager: Lazy<TraceFileManager>) : TraceFileObserver {
    companion object {
        init {
            // staticInit runs once per class initialization, after the library has loaded.
            NativeLibraryLoader.load { staticInit() }
        }

        @JvmStatic external fun staticInit()
    }

    /**
     * The manager is first resolved when traceWritten first runs.
     */
    private val traceFileManager by lazyTraceFileManager
    override fun traceWritten() {
        executor.execute { traceFileManager.onNewTraceFile() }
    }
}
