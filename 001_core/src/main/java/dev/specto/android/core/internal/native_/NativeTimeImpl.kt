/*
 * Nanosecond clock and duration computed by native code.
 */
package dev.specto.android.core.internal.native_

class NativeTimeImpl : NativeTime {
    init {
        NativeLibraryLoader.load()
    }

    external override fun absoluteNs(): Long

    external override fun durationNs(fromNs: Long, toNs: Long): Long

    /**
     * Only an Exception gives null; Errors such as link failures still propagate.
     */
    fun absoluteNsOrNull(): Long? = try {
        absoluteNs()
    } catch (e: Exception) {
        null
    }
}
