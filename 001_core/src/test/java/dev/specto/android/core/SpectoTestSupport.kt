package dev.specto.android.core

import android.app.Application
import android.os.Bundle
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.testing.shared.InternalLocalConfiguration
import dev.specto.proto.GlobalGenerated.GlobalConfiguration
import dev.specto.proto.TraceGenerated.Trace
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the SDK as an app does, in a test's fresh Robolectric app, after forgetting the SDK of
 * the test before (all tests share one sandbox, so the SDK's singletons outlive a test).
 */
internal fun startSpecto(
    configuration: GlobalConfiguration? = GlobalConfiguration.newBuilder().setEnabled(true).build(),
    spectoConfiguration: SpectoConfiguration = SpectoConfiguration(traceStartup = false, traceActivities = false),
    internalConfiguration: InternalLocalConfiguration = localEndpoints("http://127.0.0.1:1"),
    apiKey: String = "test-api-key",
    dsn: String = "http://dsn-key@127.0.0.1:1/7",
): Application {
    ShadowLog.stream = System.out
    val application = RuntimeEnvironment.getApplication()
    // What an app's manifest meta-data gives.
    shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).applicationInfo!!.metaData =
        Bundle().apply {
            putString("dev.specto.API_KEY", apiKey)
            putString("io.sentry.dsn", dsn)
        }
    (nullableGraph as DefaultGraph?)?.run {
        // The native side outlives the test: a trace the test before left open is dropped.
        controller.interactionTraceManager.activeTrace?.let { nativeController.abortTrace(it, ByteArray(0)) }
        executors.tracing.shutdownNow()
    }
    nullableGraph = null
    Specto::class.java.getDeclaredField("executors").apply { isAccessible = true }.set(Specto, null)
    Specto.async.enabled = true
    WorkManagerTestInitHelper.initializeTestWorkManager(
        application,
        Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    if (configuration != null) {
        application.filesDir.resolve("specto").apply { mkdirs() }.resolve("global_configuration")
            .writeBytes(configuration.toByteArray())
    }
    Specto.init(application, spectoConfiguration, internalConfiguration)
    awaitTracingThread()
    return application
}

/**
 * Waits until the tracing thread has run what was queued before.
 */
internal fun awaitTracingThread() {
    Specto.async.executor?.submit {}?.get(10, TimeUnit.SECONDS)
    InstrumentationRegistry.getInstrumentation().waitForIdleSync()
}

internal val graph: DefaultGraph
    get() = nullableGraph as DefaultGraph

/**
 * The trace files written so far, read back with the generated classes.
 */
internal fun writtenTraces(): List<Trace> =
    graph.files.traceDir.listFiles { file -> file.name.endsWith(".trace") }.orEmpty()
        .sortedBy { it.lastModified() }
        .map { Trace.parseFrom(it.readBytes()) }

/**
 * Points every endpoint of the SDK at [url], a server on this machine.
 */
internal fun localEndpoints(url: String) = InternalLocalConfiguration(
    configEndpointOverride = url,
    diagnosticsEndpointOverride = url,
    uploadEndpointOverride = url,
)
