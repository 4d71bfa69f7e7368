package dev.specto.android.core.internal.logging

/**
 * One object both logs and uploads logs; disable(false) presumably re-enables logging.
 */
interface LogManager : Logger, LogUploader {
    fun init()
    fun disable(disabled: Boolean)
}
