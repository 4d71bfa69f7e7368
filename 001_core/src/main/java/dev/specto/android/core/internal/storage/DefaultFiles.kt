/*
 * Supplies storage paths in a specto folder under the app's files directory, creating the
 * directories each time a directory getter is read.
 */
package dev.specto.android.core.internal.storage

import android.content.Context
import java.io.File

internal class DefaultFiles(private val context: Context) : Files {
    val rootDir: File
        get() = context.filesDir.resolve("specto").apply {
            // mkdir creates one level, relying on filesDir existing.
            mkdir()
        }

    override val traceDir: File
        get() = rootDir.resolve("trace").apply {
            mkdirs()
        }

    override val sessionDir: File
        get() = rootDir.resolve("session").apply {
            mkdirs()
        }

    /**
     * These two getters return paths only and create nothing.
     */
    override val crashMarker: File
        get() = rootDir.resolve(".crash_marker")

    override val lastPidFile: File
        get() = rootDir.resolve("last_pid.txt")

    override fun procStats(pid: String): File {
        return File("/proc/$pid/stat")
    }
}
