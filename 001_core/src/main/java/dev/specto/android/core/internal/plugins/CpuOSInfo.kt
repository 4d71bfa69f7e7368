package dev.specto.android.core.internal.plugins

/**
 * What the CPU plugin needs to know of the OS.
 */
internal interface CpuOSInfo {
    val clockTicksPerSecond: Long
}
