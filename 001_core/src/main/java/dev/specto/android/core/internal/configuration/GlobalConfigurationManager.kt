/*
 * Holds the app-wide GlobalConfiguration. It is read lazily from a file on first request and
 * cached in memory. Replacing it writes the new bytes back to that file, pushes them to the native
 * side and notifies registered listeners. Cache reads and writes all run under one lock, and
 * FetchConfigWorker reaches this class through setGlobalConfiguration after a download. A missing,
 * unreadable or unparsable file falls back to a built-in default, and background fetching is a
 * named daily WorkManager job switched on and off here.
 */
package dev.specto.android.core.internal.configuration

import android.app.Application
import androidx.annotation.AnyThread
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.extensions.toConstraints
import dev.specto.android.core.internal.logging.Logger
import dev.specto.proto.ConfigurationGenerated.TraceUploadConfiguration
import dev.specto.proto.GlobalGenerated.GlobalConfiguration
import dev.specto.proto.PersistenceGenerated.PersistenceConfiguration
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

@AnyThread
class GlobalConfigurationManager(
    private val application: Application,
    private val configFile: File,
    private val logger: Logger,
    private val nativeGlobalConfigurationManager: NativeGlobalConfigurationManager,
    enabled: Boolean
) {
    val globalConfigurationLock = Object()
    /**
     * Callbacks run synchronously on the caller's thread while the lock is held, and only when a
     * configuration is set, not when it is first loaded from the file.
     */
    val listeners = mutableSetOf<(GlobalConfiguration) -> Unit>()

    /**
     * Only a change of value does anything, and it starts false, so a first call with false
     * cancels nothing.
     */
    private var isBackgroundConfigFetchingEnabled = false
    /**
     * Used when no valid configuration exists: uploads allowed in foreground and background but
     * not on cellular, batches of up to 10, cache entries kept at most 86,400,000 ms (24 hours) or
     * 25 entries, and at least 500,000,000 bytes of free disk.
     */
    val defaultConfiguration: GlobalConfiguration = GlobalConfiguration.newBuilder()
        .setEnabled(enabled)
        .setTraceUpload(
            TraceUploadConfiguration
                .newBuilder()
                .setBackgroundTraceUploadEnabled(true)
                .setForegroundTraceUploadEnabled(true)
                .setCellularTraceUploadEnabled(false)
                .setMaxBatchSize(10)
        )
        .setPersistence(
            PersistenceConfiguration.newBuilder()
                .setMaxCacheAgeMs(86400000)
                .setMaxCacheCount(25)
                .setMinDiskSpaceBytes(500000000L)
        )
        .build()

    /**
     * Null until the first read or set; after that the file is not read again by this instance.
     */
    private var cachedConfiguration: GlobalConfiguration? = null

    fun setBackgroundConfigFetchingEnabled(enabled: Boolean) {
        synchronized(globalConfigurationLock) {
            if (enabled != isBackgroundConfigFetchingEnabled) {
                isBackgroundConfigFetchingEnabled = enabled
                if (enabled) {
                    enableBackgroundConfigFetching()
                } else {
                    WorkManager.getInstance(application).cancelUniqueWork("specto-background-fetch-config")
                    logger.debug("Disabled background global configuration fetching")
                }
            }
        }
    }

    fun getGlobalConfiguration(): GlobalConfiguration {
        synchronized(globalConfigurationLock) {
            val currentCachedConfiguration = cachedConfiguration

            if (currentCachedConfiguration != null) {
                return currentCachedConfiguration
            }

            // A default chosen here is cached too, so a file that appears later is only seen
            // through setGlobalConfiguration.
            val loadedConfig = if (!configFile.exists()) {
                logger.debug("The global configuration file doesn't exist yet, using default")
                defaultConfiguration
            } else if (!configFile.canRead()) {
                logger.error("Failed to read global configuration file, using default")
                defaultConfiguration
            } else {
                try {
                    val config = FileInputStream(configFile).use { GlobalConfiguration.parseFrom(it) }
                    logger.debug("Parsed global configuration from file: $config")

                    config
                } catch (e: IOException) {
                    // Protobuf parse errors are IOExceptions, so corrupt file content also ends up
                    // here.
                    expect.fail("Failed to parse global configuration file", e)
                    defaultConfiguration
                }
            }

            cachedConfiguration = loadedConfig
            return loadedConfig
        }
    }

    /**
     * Returns false for unparsable bytes, but the default is still written, cached, sent to native
     * code and broadcast, so bad input resets the configuration rather than keeping the previous
     * one.
     */
    fun setGlobalConfiguration(bytes: ByteArray): Boolean {
        synchronized(globalConfigurationLock) {
            var configuration: GlobalConfiguration
            var success = true

            try {
                configuration = GlobalConfiguration.parseFrom(bytes)
                logger.debug("Global configuration set to: $configuration")
            } catch (e: IOException) {
                expect.fail("An invalid global configuration was set, reverting to default", e)
                success = false
                configuration = defaultConfiguration
            }

            // Serializing the chosen message gives the file and the native side identical bytes,
            // the default included.
            val configBytes = configuration.toByteArray()

            configFile.writeBytes(configBytes)
            cachedConfiguration = configuration

            nativeGlobalConfigurationManager.setGlobalConfiguration(configBytes)

            for (listener in listeners) {
                listener.invoke(configuration)
            }

            return success
        }
    }

    private fun enableBackgroundConfigFetching() {
        WorkManager.getInstance(application)
            .enqueueUniquePeriodicWork(
                "specto-background-fetch-config",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest
                    .Builder(FetchConfigWorker::class.java, 24L, TimeUnit.HOURS)
                    .setInitialDelay(24L, TimeUnit.HOURS)
                    .setConstraints(NetworkType.CONNECTED.toConstraints())
                    .build()
            )

        logger.debug("Enabled background global configuration fetching every 24h")
    }
}
