/*
 * Holds the global configuration protobuf, persists it to a file and falls back to a built-in
 * default whenever no usable configuration exists. Reads try the in-memory copy first, then the
 * file, then the default. setGlobalConfiguration parses incoming bytes, writes them to the file,
 * caches them and notifies onConfigChange. A separate flag schedules or cancels a daily
 * WorkManager fetch job. All of this shared state is read and written under one lock.
 */
package dev.specto.android.core.internal.configuration

import android.app.Application
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import dev.specto.android.core.internal.extensions.toConstraints
import dev.specto.android.core.internal.logging.LogManager
import dev.specto.proto.ConfigurationGenerated.TraceUploadConfiguration
import dev.specto.proto.GlobalGenerated.GlobalConfiguration
import dev.specto.proto.PersistenceGenerated.PersistenceConfiguration
import dev.specto.resilient.expectFail
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class DefaultGlobalConfigurationManager(
  private val application: Application,
  private val configFile: File,
  private val logger: LogManager,
  enabled: Boolean,
) : GlobalConfigurationManager {

  private val globalConfigurationLock = Object()

  override var isBackgroundConfigFetchingEnabled: Boolean = false
    set(value) = synchronized(globalConfigurationLock) {
      // Only a real change acts, so setting the same value again neither re-enqueues nor cancels
      // the job.
      if (value != field) {
        field = value
        if (value) {
          enableBackgroundConfigFetching()
        } else {
          WorkManager.getInstance(application).cancelUniqueWork(WORK_NAME)
        }
      }
    }

  /**
   * Used when the file is missing, unreadable or unparsable, and when incoming bytes are invalid.
   * The cache age 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an Int.
   */
  private val defaultConfiguration = GlobalConfiguration.newBuilder()
    .setEnabled(enabled)
    .setTraceUpload(
      TraceUploadConfiguration.newBuilder()
        .setBackgroundTraceUploadEnabled(true)
        .setForegroundTraceUploadEnabled(true)
        .setCellularTraceUploadEnabled(false)
    )
    .setPersistence(
      PersistenceConfiguration.newBuilder()
        // 24h
        .setMaxCacheAgeMs(24 * 60 * 60 * 1000)
        .setMaxCacheCount(25)
        // 500mb
        .setMinDiskSpaceBytes(500_000_000L)
    )
    .build()

  private var _globalConfiguration: GlobalConfiguration? = null
    set(value) = synchronized(globalConfigurationLock) {
      field = value
      // The listener runs while the lock is still held.
      if (value != null) {
        onConfigChange?.invoke(value)
      }
    }

  override var onConfigChange: ((GlobalConfiguration) -> Unit)? = null

  override val globalConfiguration: GlobalConfiguration
    get() = synchronized(globalConfigurationLock) {
      _globalConfiguration
        ?: if (configFile.exists()) {
          if (configFile.canRead()) {
            try {
              configFile.inputStream().use { GlobalConfiguration.parseFrom(it) }
                .also { logger.debug("Global configuration parsed from file: $it") }
            } catch (e: IOException) {
              expectFail("Cannot parse global configuration file", e)
              // The labelled return leaves the synchronized lambda with the default.
              return@synchronized defaultConfiguration
            }
          } else {
            logger.error("Cannot read global configuration file, using default")
            defaultConfiguration
          }
        } else {
          logger.info("The global configuration file doesn't exist yet, using default")
          defaultConfiguration
        }
    }

  override fun setGlobalConfiguration(bytes: ByteArray): Boolean = synchronized(globalConfigurationLock) {
    var success = true
    val newConfig = try {
      GlobalConfiguration.parseFrom(bytes).also {
        logger.debug("GlobalConfiguration set to: $it")
      }
    } catch (e: IOException) {
      expectFail("Invalid remote config format", e)
      success = false
      // Invalid bytes cause the default to be written over the previous file contents, and the
      // call returns false.
      defaultConfiguration
    }
    // The file is written before the cache is updated, so if writeBytes throws, the cache and the
    // listener stay unchanged.
    configFile.writeBytes(newConfig.toByteArray())
    _globalConfiguration = newConfig
    success
  }

  private fun enableBackgroundConfigFetching() {
    // KEEP leaves an already scheduled job untouched. The first run comes after 24 hours, then one
    // run every 24 hours, and only while a network is connected.
    WorkManager.getInstance(application).enqueueUniquePeriodicWork(
      WORK_NAME,
      ExistingPeriodicWorkPolicy.KEEP,
      PeriodicWorkRequest.Builder(FetchConfigWorker::class.java, 24, TimeUnit.HOURS)
        .setInitialDelay(24, TimeUnit.HOURS)
        .setConstraints(NetworkType.CONNECTED.toConstraints())
        .build(),
    )
  }

  private companion object {
    // Unique name of the periodic config fetching work
    private const val WORK_NAME = "specto-background-fetch-config"
  }
}
