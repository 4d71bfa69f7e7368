package dev.specto.android.core.internal.native_

/**
 * Called by the native library once it has written a trace file.
 */
interface TraceFileObserver {
    fun traceWritten()
}
