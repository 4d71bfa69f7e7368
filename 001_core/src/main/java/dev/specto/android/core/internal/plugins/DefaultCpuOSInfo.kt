package dev.specto.android.core.internal.plugins

import android.system.Os
import android.system.OsConstants
import dev.specto.android.core.internal.storage.Files

/**
 * The kernel's clock tick rate, and the files that /proc statistics are read from.
 */
internal class DefaultCpuOSInfo(val files: Files) : CpuOSInfo {
    /**
     * Linux gives /proc times in USER_HZ, 100 ticks a second, where sysconf doesn't answer.
     */
    override val clockTicksPerSecond: Long by lazy { Os.sysconf(OsConstants._SC_CLK_TCK).takeIf { it > 0 } ?: 100L }
}
