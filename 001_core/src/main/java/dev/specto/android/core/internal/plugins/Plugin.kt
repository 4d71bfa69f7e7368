/*
 * Plugin lifecycle: shouldEnable gates use, start supplies logger and configuration, and end or
 * abort stops it.
 */
package dev.specto.android.core.internal.plugins

import dev.specto.proto.ConfigurationGenerated.TraceConfiguration

internal interface Plugin {

    val isActive: Boolean

    fun shouldEnable(configuration: TraceConfiguration): Boolean

    fun start(logger: TraceLogger, configuration: TraceConfiguration)

    fun end()

    fun abort()
}
