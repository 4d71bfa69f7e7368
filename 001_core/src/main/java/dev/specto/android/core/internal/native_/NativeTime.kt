package dev.specto.android.core.internal.native_

/**
 * Monotonic time from the native library, in nanoseconds since boot.
 */
interface NativeTime {
    fun absoluteNs(): Long

    fun durationNs(fromNs: Long, toNs: Long): Long
}
