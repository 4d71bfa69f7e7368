package dev.specto.android.core.internal.plugins

import android.system.Os
import android.system.OsConstants
import dev.specto.android.core.internal.storage.Files

/**
 * The kernel's clock tick rate, and the files that /proc statistics are read from.
 */
internal class DefaultCpuOSInfo(val files: Files) : CpuOSInfo {
    override val clockTicksPerSecond: Long by lazy { Os.sysconf(OsConstants._SC_CLK_TCK) }
}
