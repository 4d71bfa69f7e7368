package dev.specto.android.core.internal.logging

/**
 * The SDK's log file, written by the native library.
 */
interface NativeLogger {
    fun init(logFilePath: String, logUploader: LogUploader, debug: Boolean)

    fun log(level: Byte, message: String)

    fun createCompressedLogFile(outputPath: String): Boolean
}
