/*
 * On each sampling tick, reads this process's user and system CPU time in clock ticks from its
 * stat file. It converts both to nanoseconds and logs them as a CPU info entry, with usage percent
 * always set to zero.
 */
package dev.specto.android.core.internal.plugins

import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.proto.CpuGenerated.CPUInfo
import dev.specto.proto.EntryGenerated.Entry
import java.io.IOException
import kotlin.io.readText

internal class CpuInfoPlugin(
    val cpuOSInfo: CpuOSInfo
) : SimpleSamplingPlugin(Entry.Type.CPU_INFO) {
    /**
     * For example, at 100 ticks per second each tick is 10,000,000 ns, so 250 user ticks become
     * 2,500,000,000 ns.
     */
    val nanosecondsPerClockTick =
        1_000_000_000.toDouble() / cpuOSInfo.clockTicksPerSecond

    override fun onTick() {
        logEntry { cancellable ->
            val pid = "self"
            val clockTicks = try {
                // The cast succeeds only when cpuOSInfo is a DefaultCpuOSInfo. Only IOException is
                // caught here.
                val stats = (cpuOSInfo as DefaultCpuOSInfo).files.procStats(pid).readText().split(' ')
                // utime and stime are the 14th and 15th fields of /proc/<pid>/stat.
                stats[13].toLong() to stats[14].toLong()
            } catch (e: IOException) {
                expect.fail("Could not get user and system time from /proc/$pid/stat", e)
                null
            }
            // If the read failed, the entry is cancelled instead of being logged.
            val (userTimeClockTicks, systemTimeClockTicks) = clockTicks ?: cancellable.cancel()
            cpuInfo = CPUInfo.newBuilder()
                .setUserTimeNs((userTimeClockTicks * nanosecondsPerClockTick).toLong())
                .setSystemTimeNs((systemTimeClockTicks * nanosecondsPerClockTick).toLong())
                .setUsagePercent(0f)
                .build()
        }
    }
}
