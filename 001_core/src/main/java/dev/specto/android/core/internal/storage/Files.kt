/*
 * Declares the trace, session, marker and pid file locations, plus per-pid stats files.
 */
package dev.specto.android.core.internal.storage

import java.io.File

internal interface Files {
    val traceDir: File
    val sessionDir: File
    fun procStats(pid: String): File
    val crashMarker: File
    val lastPidFile: File
}
