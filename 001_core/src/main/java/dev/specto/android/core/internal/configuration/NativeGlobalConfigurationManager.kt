package dev.specto.android.core.internal.configuration

/**
 * Hands the serialized global configuration to the native library.
 */
interface NativeGlobalConfigurationManager {
    fun setGlobalConfiguration(bytes: ByteArray)
}
