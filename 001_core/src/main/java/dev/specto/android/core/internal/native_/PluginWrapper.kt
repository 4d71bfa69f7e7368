package dev.specto.android.core.internal.native_

import java.nio.ByteBuffer

/**
 * What the native library calls on each plugin when a trace starts and ends.
 */
interface PluginWrapper {
    var nativePlugin: ByteBuffer?

    fun shouldEnable(): Boolean

    fun start()

    fun end()

    fun abort()
}
