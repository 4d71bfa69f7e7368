/*
 * Records Android trim-memory callbacks as memory-pressure trace entries while a trace runs.
 * onStart registers a ComponentCallbacks2 with the application, and onEnd or onAbort unregisters
 * it. The callbacks field is the state these three share: it holds the registration from start to
 * stop. onTrimMemory checks that the level is one of seven known constants, then hands logging to
 * executor, which logs the mapped proto level only if the plugin is still active.
 */
package dev.specto.android.core.internal.plugins

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.belay.FailedExpectationException
import dev.specto.belay.Return
import dev.specto.belay.isTrue
import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import dev.specto.proto.EntryGenerated.Entry.Type as EntryType
import dev.specto.proto.MemorypressureGenerated.MemoryPressureLevel

internal class MemoryPressurePlugin(
    private val application: Application,
) : SimplePlugin(EntryType.MEMORY_PRESSURE) {

    private var callbacks: ComponentCallbacks2? = null

    override fun onStart(configuration: TraceConfiguration) {
        // Starting twice reports a failed expectation and keeps the existing registration instead
        // of registering a second callback.
        if (callbacks != null) {
            expect.onGlobalFail.handleFail(
                FailedExpectationException("Expected value to be null but was non-null."),
            )
            return
        }
        callbacks = Callbacks().also(application::registerComponentCallbacks)
    }

    override fun onEnd() {
        val callbacks = callbacks
        // Copying to a local lets the null check smart-cast; ending without a prior start reports
        // a failure and does nothing else.
        if (callbacks == null) {
            expect.onGlobalFail.handleFail(
                FailedExpectationException("Expected value to be non-null but was null."),
            )
            return
        }
        application.unregisterComponentCallbacks(callbacks)
        this.callbacks = null
    }

    override fun onAbort() {
        // Abort tolerates a missing registration: it unregisters only if one exists and reports
        // nothing.
        callbacks?.let(application::unregisterComponentCallbacks)
        callbacks = null
    }

    private inner class Callbacks : ComponentCallbacks2 {
        /**
         * Only trim-memory levels are recorded; low-memory and configuration-change callbacks are
         * deliberately ignored.
         */
        override fun onLowMemory() {
        }

        override fun onConfigurationChanged(newConfig: Configuration) {
        }

        override fun onTrimMemory(level: Int) {
            expect(Return) {
                // The membership check guards getValue below, which would throw for a level
                // missing from the map.
                isTrue(level in ANDROID_TO_PROTO_LEVEL, "Memory level is unknown: $level")

                // The entry is logged on the trace executor; the trace may have ended by the
                // time it runs, so the plugin's activity is checked again there.
                executor.execute {
                    if (isActive) {
                        logEntry {
                            setMemoryPressureLevel(
                                ANDROID_TO_PROTO_LEVEL.getValue(level),
                            )
                        }
                    }
                }
            }
        }
    }

    private companion object {

        /**
         * Keys are the seven ComponentCallbacks2 trim constants; any other level fails the check
         * in onTrimMemory.
         */
        val ANDROID_TO_PROTO_LEVEL = mapOf(
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE to
                MemoryPressureLevel.ANDROID_TRIM_RUNNING_MODERATE,
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW to
                MemoryPressureLevel.ANDROID_TRIM_RUNNING_LOW,
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL to
                MemoryPressureLevel.ANDROID_TRIM_RUNNING_CRITICAL,
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN to
                MemoryPressureLevel.ANDROID_TRIM_UI_HIDDEN,
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND to
                MemoryPressureLevel.ANDROID_TRIM_BACKGROUND,
            ComponentCallbacks2.TRIM_MEMORY_MODERATE to
                MemoryPressureLevel.ANDROID_TRIM_MODERATE,
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE to
                MemoryPressureLevel.ANDROID_TRIM_COMPLETE,
        )
    }
}
