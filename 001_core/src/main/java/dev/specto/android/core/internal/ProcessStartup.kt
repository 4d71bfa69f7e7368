package dev.specto.android.core.internal

import dev.specto.android.core.internal.plugins.CpuOSInfo
import dev.specto.resilient.Resilient
import dev.specto.resilient.debug
import java.io.FileReader
import java.io.IOException

internal class ProcessStartup(@JvmField val cpuOSInfo: CpuOSInfo) : Startup {

    /**
     * A null pid reads the calling process through /proc/self. Returns 0 whenever the file cannot
     * be read or parsed.
     */
    fun getProcessStartTime(pid: Int?): Long {
        val pidStr = pid?.toString() ?: "self"
        val procLine: String = try {
            FileReader("/proc/$pidStr/stat").buffered().use { it.readLine() }
        } catch (e: IOException) {
            debug("Could not read /proc/$pidStr/stat", e)
            return 0L
        }

        val stats = procLine.split(" ")
        if (stats.size <= 21) {
            // Throw or report depending on the configured level, then bail out.
            val message = "Expected at least 22 fields in /proc/$pidStr/stat but only found ${stats.size}"
            val level = Resilient.defaultLevel
            if (level.shouldThrow()) {
                level.throwException(message)
            }
            Resilient.onErrorHandle?.invoke(level, message)
            return 0L
        }

        // Index 21 is the 22nd field, the process start time in clock ticks since boot.
        val startTimeRelative = stats[21].toLong()

        // Get kernel tick rate.
        val ticksPerSecond: Long = cpuOSInfo.clockTicksPerSecond
        // Guards the division below, which runs after the multiply so the fraction of a second
        // is kept: 250 ticks at 100 per second gives 2500 ms.
        if (ticksPerSecond <= 0L) {
            val message = "Clock ticks per second must be > 0"
            val level = Resilient.defaultLevel
            if (level.shouldThrow()) {
                level.throwException(message)
            }
            Resilient.onErrorHandle?.invoke(level, message)
            return 0L
        }

        // Start time is in ticks since startup. Convert to milliseconds.
        return startTimeRelative * 1000 / ticksPerSecond
    }
}
