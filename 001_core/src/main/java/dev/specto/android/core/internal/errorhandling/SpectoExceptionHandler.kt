package dev.specto.android.core.internal.errorhandling

import android.util.Log
import dev.specto.android.core.internal.graph.nullableGraph

/**
 * Handles what the SDK's threads throw: the SDK is turned off and the app goes on. In debug the
 * stack trace is printed too.
 */
internal class SpectoExceptionHandler(private val debug: Boolean) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Log.e("Specto", "${throwable.message}", if (debug) throwable else null)
        nullableGraph?.controller?.disable(throwable.message)
    }
}
