package dev.specto.android.core.internal.extensions

import android.os.Build

/**
 * Whether the device looks like an emulator from its build properties.
 */
fun isDeviceEmulator(): Boolean =
    Build.FINGERPRINT.startsWith("generic") ||
        Build.FINGERPRINT.contains("emulator") ||
        Build.MODEL.contains("Emulator") ||
        Build.MODEL.contains("Android SDK built for") ||
        Build.PRODUCT.contains("sdk")
