/*
 * Builds the trace managers from the graph, each on first read, and keeps tracing on or off in
 * step with the global configuration. initGlobalConfiguration reads the stored configuration,
 * forces the native controller into being, and applies the enabled flag. It then registers a
 * listener that re-initializes the native side on the tracing thread on each change, and starts
 * fetching a new configuration. disable stops both the public entry point and the interaction
 * trace manager.
 */
package dev.specto.android.core.internal.controller

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dev.specto.android.core.Specto
import dev.specto.android.core.internal.configuration.FetchConfigWorker
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.interactions.AutomaticInteractionTraceManager
import dev.specto.android.core.internal.interactions.NativeInteractionTraceManager
import dev.specto.android.core.internal.interactions.StartupTraceManager
import dev.specto.android.core.internal.lifecycle.AutomaticActivityTracker
import dev.specto.proto.GlobalGenerated.GlobalConfiguration

internal class DefaultController(private val graph: DefaultGraph) : Controller {
    override val appData by lazy { graph.appData }

    override val logManager get() = graph.logManager

    override val initializationCrashDetector get() = graph.initializationCrashDetector

    /**
     * Starts true, so failed expectations are logged until something turns this off.
     */
    override var logExpectationExceptions = true

    /**
     * The native controller and trace file manager are passed as lazies, so the native side is
     * only touched once a trace call needs it.
     */
    override val interactionTraceManager by lazy {
        NativeInteractionTraceManager(
            lazy { graph.nativeController },
            graph.apiCallMetaCollector,
            graph.executors.tracing,
            graph.logManager,
            lazy { graph.traceFileManager },
        )
    }

    /**
     * Wrapping interactionTraceManager in a lazy lets this manager be created without creating the
     * interaction trace manager.
     */
    override val startupTraceManager by lazy {
        StartupTraceManager(lazy { interactionTraceManager }, graph.mergedLocalConfiguration.traceStartup)
    }

    override val automaticInteractionTraceManager by lazy {
        AutomaticInteractionTraceManager(
            lazy { appData },
            lazy { interactionTraceManager },
            lazy { AutomaticActivityTracker(graph.application, graph.apiCallMetaCollector) },
            lazy { graph.automaticActivityMetricsPlugin },
            graph.mergedLocalConfiguration.traceActivities,
        )
    }

    override fun initGlobalConfiguration() {
        val globalConfigurationManager = graph.globalConfigurationManager
        // This is the stored configuration; the fetched one arrives later through the listener
        // added below.
        val configuration = globalConfigurationManager.getGlobalConfiguration()
        // The native controller is created with this configuration's plugins.
        graph.nativeController
        // Applied before the listener exists, so a configuration fetched later can still override
        // this first state.
        interactionTraceManager.setEnabled(configuration.enabled)
        // A configuration set later, such as a fetched one, is in force from the next trace on.
        globalConfigurationManager.listeners.add { newConfiguration ->
            graph.executors.runOnTracingThread { onGlobalConfigurationChanged(newConfiguration) }
        }
        logManager.info("Specto started; tracing is ${if (configuration.enabled) "on" else "off until a configuration enables it"}")
        globalConfigurationManager.setBackgroundConfigFetchingEnabled(true)
        // Enqueues a one-time fetch at init, tagged so this request can be told apart from other
        // fetches.
        WorkManager.getInstance(graph.application).enqueue(
            OneTimeWorkRequest.Builder(FetchConfigWorker::class.java).addTag("AT_INIT").build()
        )
    }

    private fun onGlobalConfigurationChanged(configuration: GlobalConfiguration) {
        // Re-creates the native side with plugin wrappers built for the new trace configuration,
        // so new plugin settings take effect.
        graph.nativeController.init(
            graph.pluginWrappers(configuration.trace),
            graph.traceFileObserver,
            appData.info.toByteArray(),
            configuration.toByteArray(),
            graph.files.traceDir.absolutePath,
            graph.files.sessionDir.absolutePath,
        )
        interactionTraceManager.setEnabled(configuration.enabled)
        logManager.info("A new global configuration is in force; tracing is ${if (configuration.enabled) "on" else "off"}")
    }

    override fun disable(message: String?) {
        // Clearing the public flag first stops new calls from being queued; runnables already
        // queued still reach the trace manager, which then drops new starts.
        Specto.async.enabled = false
        interactionTraceManager.setEnabled(false)
        logManager.error("Specto is disabled: $message")
    }
}
