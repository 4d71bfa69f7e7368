package dev.specto.android.core.internal.traces

import android.os.Process
import android.os.SystemClock

/**
 * Collects the time and thread of a public API call, on the caller's thread.
 */
internal class ApiCallMetaCollector {
    fun collect(): ApiCallMeta? = ApiCallMeta(SystemClock.elapsedRealtimeNanos(), Process.myTid().toLong())
}
