package dev.specto.android.core.internal.controller

import java.io.File

/**
 * Detects an initialization that never finished: [crashMarker] exists while one runs, so a marker
 * found at the next start means that start crashed.
 */
internal class InitializationCrashDetector(
    private val crashMarker: File,
    private val preventRepeatCrashes: Boolean,
) {
    private var detections = 0

    fun wasCrashDetected(): Boolean = crashMarker.exists()

    /**
     * Forgets the crash. Returns whether initialization may go on, which it may not when repeat
     * crashes are prevented.
     */
    fun acknowledgeCrash(): Boolean {
        crashMarker.delete()
        return !preventRepeatCrashes
    }

    @Synchronized
    fun beginCrashDetection(): Boolean {
        if (detections++ == 0) {
            return crashMarker.createNewFile() || crashMarker.exists()
        }
        return true
    }

    @Synchronized
    fun endCrashDetection() {
        if (detections > 0 && --detections == 0) {
            crashMarker.delete()
        }
    }
}
