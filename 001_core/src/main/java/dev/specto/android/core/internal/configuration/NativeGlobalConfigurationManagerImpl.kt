/*
 * Passes serialized global configuration bytes to native code, loading the native library on
 * construction so the external method can bind.
 */
package dev.specto.android.core.internal.configuration

import dev.specto.android.core.internal.native_.NativeLibraryLoader

internal class NativeGlobalConfigurationManagerImpl : NativeGlobalConfigurationManager {
    init {
        NativeLibraryLoader.load()
    }

    override external fun setGlobalConfiguration(bytes: ByteArray)
}
