/*
 * Logger backed by native code, with all three methods implemented in the loaded library.
 */
package dev.specto.android.core.internal.logging

import dev.specto.android.core.internal.native_.NativeLibraryLoader

internal class NativeLoggerImpl : NativeLogger {
    init {
        // Passing false skips graph.logManager.init() while the library loads.
        NativeLibraryLoader.load(false)
    }

    external override fun init(logFilePath: String, logUploader: LogUploader, debug: Boolean)
    external override fun log(level: Byte, message: String)
    external override fun createCompressedLogFile(outputPath: String): Boolean
}
