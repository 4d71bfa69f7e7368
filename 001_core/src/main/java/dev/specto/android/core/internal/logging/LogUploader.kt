package dev.specto.android.core.internal.logging

/**
 * Called by the native logger when the SDK logs a critical error.
 */
interface LogUploader {
    fun uploadLogs()
}
