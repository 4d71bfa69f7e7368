package dev.specto.android.core.internal.logging

import android.app.Application
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dev.specto.android.core.internal.extensions.toConstraints
import java.io.File

/**
 * Writes the SDK's log to [logFile] through the native logger, which also prints it in debug, and
 * otherwise to Logcat from warnings up. A critical message makes the native logger call [uploadLogs].
 */
internal class DefaultLogManager(
    private val application: Application,
    private val logFile: File,
    lazyNativeLogger: Lazy<NativeLogger>,
    private val debug: Boolean,
) : LogManager {
    private val nativeLogger by lazyNativeLogger

    @Volatile
    private var initialized = false

    @Volatile
    private var disabled = false

    @Synchronized
    override fun init() {
        if (!initialized) {
            nativeLogger.init(logFile.absolutePath, this, debug)
            initialized = true
        }
    }

    override fun disable(disabled: Boolean) {
        this.disabled = disabled
    }

    override fun debug(message: String) = log(Log.DEBUG, DEBUG, message)

    override fun info(message: String) = log(Log.INFO, INFO, message)

    override fun warn(message: String) = log(Log.WARN, WARN, message)

    override fun error(message: String) = log(Log.ERROR, ERROR, message)

    override fun critical(message: String) = log(Log.ERROR, CRITICAL, message)

    private fun log(priority: Int, level: Byte, message: String) {
        if (disabled) {
            return
        }
        if (!debug && priority >= Log.WARN) {
            Log.println(priority, "Specto", message)
        }
        init()
        nativeLogger.log(level, message)
    }

    /**
     * Uploads the log once a network is available; an upload already waiting is kept.
     */
    override fun uploadLogs() {
        WorkManager.getInstance(application).enqueueUniqueWork(
            "specto-log-upload",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(LogUploadWorker::class.java)
                .setConstraints(NetworkType.CONNECTED.toConstraints())
                .build()
        )
    }

    private companion object {
        const val DEBUG: Byte = 0
        const val INFO: Byte = 1
        const val WARN: Byte = 2
        const val ERROR: Byte = 3
        const val CRITICAL: Byte = 4
    }
}
