/*
 * Adapts a Kotlin Plugin to a native tracing layer. The lifecycle calls shouldEnable, start, end
 * and abort pass to the plugin inside expect with ShutdownAndReturn, so a failed expectation
 * yields false or Unit. Entries the plugin logs through the shared logger are serialized to bytes
 * and handed to native logEntry.
 */
package dev.specto.android.core.internal.native_

import dev.specto.android.core.internal.errorhandling.ShutdownAndReturn
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.plugins.Plugin
import dev.specto.android.core.internal.plugins.TraceLogger
import dev.specto.belay.FailedExpectationException
import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import dev.specto.proto.EntryGenerated.Entry
import java.nio.ByteBuffer

internal class PluginWrapperImpl(
  private val plugin: Plugin,
  @JvmField val nativeTime: NativeTime,
  private val traceConfiguration: TraceConfiguration
) : PluginWrapper {

  private val logger = object : TraceLogger() {
    override fun log(entry: Entry) {
      // An entry from an inactive plugin is reported as a failed expectation and dropped rather
      // than forwarded.
      if (!plugin.isActive) {
        expect.onGlobalFail.handleFail(FailedExpectationException("Plugin must be active to log an entry"))
        return
      }
      this@PluginWrapperImpl.logEntry(entry.toByteArray())
    }
  }

  // Handle to the native plugin
  override var nativePlugin: ByteBuffer? = null

  override fun shouldEnable(): Boolean = expect(ShutdownAndReturn(false)) {
    plugin.shouldEnable(traceConfiguration)
  }

  override fun start() = expect(ShutdownAndReturn(Unit)) {
    plugin.start(logger, traceConfiguration)
  }

  override fun end() = expect(ShutdownAndReturn(Unit)) {
    plugin.end()
  }

  override fun abort() = expect(ShutdownAndReturn(Unit)) {
    plugin.abort()
  }

  external fun traceReferenceUptimeNs(): Long
  external fun logEntry(entry: ByteArray)

  companion object {
    init {
      // Runs once, when the class is first initialized, before any instance can call the external
      // methods.
      NativeLibraryLoader.load { staticInit() }
    }

    @JvmStatic
    external fun staticInit()
  }
}
