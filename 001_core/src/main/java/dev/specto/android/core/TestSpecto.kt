package dev.specto.android.core

import java.util.concurrent.TimeUnit

/**
 * Test utilities to force uploading traces
 */
object TestSpecto {

    /**
     * Uploads traces
     */
    @JvmStatic
    fun uploadTraces(timeout: Long = 10L, unit: TimeUnit = TimeUnit.SECONDS) {
        // The first argument labels the upload as coming from this test helper.
        Specto.uploadTraces("TestSpecto.uploadTraces(\u2026)", timeout, unit)
    }
}
