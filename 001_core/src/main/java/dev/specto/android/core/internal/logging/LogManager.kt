package dev.specto.android.core.internal.logging

/**
 * One object both logs and uploads logs; disable(false) enables logging again.
 */
interface LogManager : Logger, LogUploader {
    fun init()
    fun disable(disabled: Boolean)
}
