/*
 * Loads the specto native library at most once per process, guarding the flag with a lock.
 */
package dev.specto.android.core.internal.native_

import dev.specto.android.core.internal.graph.graph

internal object NativeLibraryLoader {
    var loaded = false

    fun load(initLogManager: Boolean = true, onLoaded: (() -> Unit)? = null) {
        synchronized(this) {
            if (!loaded) {
                System.loadLibrary("specto")
                loaded = true
            }

            // With the default true, init runs on every call, not only the first load.
            if (initLogManager) {
                graph.logManager.init()
            }
        }

        // The callback runs outside the lock, after loading.
        onLoaded?.invoke()
    }
}
