/*
 * Builds the SDK's objects from the init arguments, each as a `by lazy` property created on first
 * read. Kotlin's default lazy is synchronized, so a concurrent first read still yields one
 * instance. Dependencies run downward: files feed the log manager, crash detector and
 * configuration manager, and these feed the native controller and the uploaders. Where a
 * constructor takes a Lazy, such as lazy { controller }, creation is deferred further. That lets
 * objects that refer to each other, like the controller and the coroutine exception handler, be
 * built in either order.
 */
package dev.specto.android.core.internal.graph

import android.app.Application
import dev.specto.android.core.internal.ApplicationData
import dev.specto.android.core.internal.concurrency.PrefixThreadFactory
import dev.specto.android.core.internal.concurrency.SpectoExecutors
import dev.specto.android.core.internal.concurrency.ThreadPoolCoroutineDispatcherProvider
import dev.specto.android.core.internal.configuration.GlobalConfigurationManager
import dev.specto.android.core.internal.configuration.MergedLocalConfiguration
import dev.specto.android.core.internal.configuration.NativeGlobalConfigurationManagerImpl
import dev.specto.android.core.internal.controller.Controller
import dev.specto.android.core.internal.controller.DefaultController
import dev.specto.android.core.internal.controller.InitializationCrashDetector
import dev.specto.android.core.internal.errorhandling.DisablingCoroutineExceptionHandler
import dev.specto.android.core.internal.lifecycle.ActivityTracker
import dev.specto.android.core.internal.logging.DefaultLogManager
import dev.specto.android.core.internal.logging.LogManager
import dev.specto.android.core.internal.logging.NativeLogger
import dev.specto.android.core.internal.logging.NativeLoggerImpl
import dev.specto.android.core.internal.native_.ImmediateUploadTraceFileObserver
import dev.specto.android.core.internal.native_.NativeControllerImpl
import dev.specto.android.core.internal.native_.NativeTime
import dev.specto.android.core.internal.native_.NativeTimeImpl
import dev.specto.android.core.internal.native_.PluginWrapper
import dev.specto.android.core.internal.native_.PluginWrapperImpl
import dev.specto.android.core.internal.network.Fetcher
import dev.specto.android.core.internal.network.HttpFetcher
import dev.specto.android.core.internal.network.SpectoService
import dev.specto.android.core.internal.plugins.AndroidTracePlugin
import dev.specto.android.core.internal.plugins.AutomaticActivityMetricsPlugin
import dev.specto.android.core.internal.plugins.CpuInfoPlugin
import dev.specto.android.core.internal.plugins.DefaultCpuOSInfo
import dev.specto.android.core.internal.plugins.MemoryPressurePlugin
import dev.specto.android.core.internal.plugins.NetworkRequestPlugin
import dev.specto.android.core.internal.storage.DefaultFiles
import dev.specto.android.core.internal.traces.ApiCallMetaCollector
import dev.specto.android.core.internal.traces.DefaultTraceFileManager
import dev.specto.android.core.internal.traces.DirectTraceFileUploader
import dev.specto.android.core.internal.traces.TraceFileManager
import dev.specto.android.core.internal.traces.WorkerTraceFileUploader
import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import kotlin.coroutines.CoroutineContext

/**
 * Creates each object on first use, so that nothing native is loaded before the graph is set.
 */
internal class DefaultGraph(
    val application: Application,
    val mergedLocalConfiguration: MergedLocalConfiguration,
    override val executors: SpectoExecutors,
    val apiCallMetaCollector: ApiCallMetaCollector,
    val activityTracker: ActivityTracker,
) : Graph {
    /**
     * Every file path below is resolved against this object's rootDir, so reading any of them
     * creates it first.
     */
    val files by lazy { DefaultFiles(application) }

    val appData by lazy { ApplicationData(application) }

    val nativeLogger: NativeLogger by lazy { NativeLoggerImpl() }

    /**
     * The native logger is passed lazily, so the native library is loaded only when a message is
     * first logged.
     */
    override val logManager: LogManager by lazy {
        DefaultLogManager(application, files.rootDir.resolve("specto.log"), lazy { nativeLogger }, mergedLocalConfiguration.debug)
    }

    /**
     * The same instance as logManager, under a second name.
     */
    val logger: LogManager
        get() = logManager

    override val nativeTime: NativeTime by lazy { NativeTimeImpl() }

    val fetcher: Fetcher by lazy { HttpFetcher(application, appData, logManager) }

    val service by lazy { SpectoService(fetcher, mergedLocalConfiguration, appData) }

    /**
     * The exception handler is added to the dispatcher's context with `+`, so a failing coroutine
     * on this context goes to the controller.
     */
    val ioCoroutineContext: CoroutineContext by lazy {
        ThreadPoolCoroutineDispatcherProvider(mergedLocalConfiguration.enableIdlingResources)
            .newDispatcher("specto-io-coroutines", PrefixThreadFactory("dev.specto-io-"), 1) +
            DisablingCoroutineExceptionHandler(lazy { controller })
    }

    /**
     * Uses the local preventRepeatCrashes setting, so whether a detected crash stops
     * initialization is decided by the app's configuration.
     */
    override val initializationCrashDetector by lazy {
        InitializationCrashDetector(files.crashMarker, mergedLocalConfiguration.preventRepeatCrashes)
    }

    /**
     * enabled is the inverse of waitForRemoteConfiguration: with waiting on, it starts out false.
     */
    override val globalConfigurationManager by lazy {
        GlobalConfigurationManager(
            application,
            files.rootDir.resolve("global_configuration"),
            logManager,
            NativeGlobalConfigurationManagerImpl(),
            enabled = !mergedLocalConfiguration.waitForRemoteConfiguration,
        )
    }

    /**
     * Kept as its own property, so the instance in the plugin list is the same one other code
     * reaches directly.
     */
    val networkRequestPlugin by lazy { NetworkRequestPlugin() }

    val automaticActivityMetricsPlugin by lazy { AutomaticActivityMetricsPlugin() }

    /**
     * Created once, so each call to pluginWrappers wraps the same plugin instances, only with a
     * different trace configuration.
     */
    private val plugins by lazy {
        listOf(
            CpuInfoPlugin(DefaultCpuOSInfo(files)),
            MemoryPressurePlugin(application),
            AndroidTracePlugin(files.rootDir.resolve("method_traces")),
            networkRequestPlugin,
            automaticActivityMetricsPlugin,
        )
    }

    /**
     * The plugins as the native side gets them, each with the trace configuration in force.
     */
    fun pluginWrappers(configuration: TraceConfiguration): Array<PluginWrapper> =
        plugins.map { PluginWrapperImpl(it, nativeTime, configuration) }.toTypedArray()

    /**
     * Traces are handed to a worker-based uploader, which also reads the global configuration.
     */
    val traceFileManager: TraceFileManager by lazy {
        DefaultTraceFileManager(WorkerTraceFileUploader(application, globalConfigurationManager, logManager))
    }

    /**
     * Observes written trace files and hands them to the trace file manager on the io executor.
     */
    val traceFileObserver by lazy { ImmediateUploadTraceFileObserver(executors.io, lazy { traceFileManager }) }

    /**
     * Built from the stored global configuration, with plugins wrapped for its trace section;
     * DefaultController reads this property to force its creation.
     */
    override val nativeController: NativeControllerImpl by lazy {
        NativeControllerImpl(
            globalConfigurationManager.getGlobalConfiguration(),
            appData.info,
            files,
            pluginWrappers(globalConfigurationManager.getGlobalConfiguration().trace).toSet(),
            traceFileObserver,
        )
    }

    override val directTraceFileUploader by lazy {
        DirectTraceFileUploader(nativeController, service, globalConfigurationManager, logManager)
    }

    /**
     * Gets this graph itself, so the controller reads every other object through it.
     */
    override val controller: Controller by lazy { DefaultController(this) }
}
