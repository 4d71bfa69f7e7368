/*
 * Builds the dependency graph on first run, then initializes the controller inside an expect block
 * bracketed by crash detection. A blank API key throws before any expectation handling is
 * installed. Inside the block, fail is called when a crash from an earlier initialization is
 * detected or when detection cannot begin. Otherwise global configuration is loaded, startup and
 * automatic interaction traces start when meta is present, and detection ends.
 */
package dev.specto.android.core.internal

import android.app.Application
import dev.specto.android.core.SpectoException
import dev.specto.android.core.internal.concurrency.SpectoExecutors
import dev.specto.android.core.internal.configuration.MergedLocalConfiguration
import dev.specto.android.core.internal.controller.InitCallback
import dev.specto.android.core.internal.controller.InitExpectationHandling
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.errorhandling.isTracingThread
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.lifecycle.ActivityTracker
import dev.specto.android.core.internal.traces.ApiCallMeta
import dev.specto.android.core.internal.traces.ApiCallMetaCollector
import dev.specto.belay.Return
import kotlin.jvm.internal.Ref

internal class InitRunnable(
    private val application: Application,
    private val mergedLocalConfiguration: MergedLocalConfiguration,
    private val executors: SpectoExecutors,
    private val apiCallMetaCollector: ApiCallMetaCollector,
    private val activityTracker: ActivityTracker,
    private val meta: ApiCallMeta?,
) : Runnable {

    override fun run() {
        // Only a run that finds no graph builds one; any later InitRunnable reuses the existing
        // graph and ignores its own constructor arguments.
        if (nullableGraph == null) {
            nullableGraph = DefaultGraph(
                application = application,
                mergedLocalConfiguration = mergedLocalConfiguration,
                executors = executors,
                apiCallMetaCollector = apiCallMetaCollector,
                activityTracker = activityTracker
            )
        }
        nullableGraph?.controller?.let { controller ->
            isTracingThread(expect)
            if (controller.appData.apiKey.isBlank()) {
                throw SpectoException("Specto requires setting meta-data dev.specto.API_KEY in AndroidManifest.xml")
            }

            // This is assigned before the expect block runs, so the global failure handler is
            // already bound to this controller when the block executes.
            expect.onGlobalFail = InitExpectationHandling(controller)

            // Shared with the callback so it sees the value set inside the block.
            val initialized = Ref.BooleanRef()
            // The flag starts true and changes only on the detected-crash path, where the value is
            // passed on to InitCallback through the shared reference.
            initialized.element = true
            expect(Return(InitCallback(controller, initialized))) {
                if (controller.initializationCrashDetector.wasCrashDetected()) {
                    controller.logExpectationExceptions = false

                    // initialized takes the result of acknowledgeCrash, so the callback sees
                    // whether the earlier crash was acknowledged.
                    initialized.element = controller.initializationCrashDetector.acknowledgeCrash()
                    fail("Detected an initialization crash")
                }

                if (!controller.initializationCrashDetector.beginCrashDetection()) {
                    controller.logExpectationExceptions = false

                    fail("Crash detection failed to initialize")
                }

                controller.initGlobalConfiguration()
                if (meta != null) {
                    controller.startupTraceManager.start(meta)
                    controller.automaticInteractionTraceManager.start(meta)
                }
                // This is called last, so global configuration and both trace starts fall between
                // beginCrashDetection and endCrashDetection.
                controller.initializationCrashDetector.endCrashDetection()
            }
        }
    }
}
