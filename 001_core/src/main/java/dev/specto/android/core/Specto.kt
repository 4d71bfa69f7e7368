package dev.specto.android.core

import android.app.Application
import android.os.SystemClock
import dev.specto.android.core.internal.AnnotateSpanRunnable
import dev.specto.android.core.internal.EndSpanRunnable
import dev.specto.android.core.internal.EndTraceRunnable
import dev.specto.android.core.internal.InitRunnable
import dev.specto.android.core.internal.MarkAppStartupCompleteRunnable
import dev.specto.android.core.internal.SpectoAsync
import dev.specto.android.core.internal.StartTraceRunnable
import dev.specto.android.core.internal.UploadTracesRunnable
import dev.specto.android.core.internal.concurrency.SpectoExecutors
import dev.specto.android.core.internal.configuration.MergedLocalConfiguration
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.lifecycle.ActivityTracker
import dev.specto.android.core.internal.traces.ApiCallMeta
import dev.specto.android.core.internal.traces.ApiCallMetaCollector
import dev.specto.android.testing.shared.InternalLocalConfiguration
import java.util.concurrent.TimeUnit

/**
 * The SDK's entry point. Every call collects its timestamp and thread on the caller's thread and
 * does its work on the tracing thread. Calls made before [init], or while the SDK is off, do
 * nothing.
 */
object Specto {
    /**
     * When this class was loaded, the earliest time the SDK knows of in the app's startup.
     */
    @JvmStatic
    val classLoadElapsedRealtimeNs: Long = SystemClock.elapsedRealtimeNanos()

    internal val graph: DefaultGraph
        get() = checkNotNull(nullableGraph) as DefaultGraph

    internal val async = SpectoAsync()

    private val apiCallMetaCollector = ApiCallMetaCollector()

    private var executors: SpectoExecutors? = null

    /**
     * Starts the SDK. The API key comes from the meta-data `dev.specto.API_KEY` of the app's
     * manifest; later calls do nothing.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun init(
        application: Application,
        configuration: SpectoConfiguration = SpectoConfiguration(),
        internalConfiguration: InternalLocalConfiguration = InternalLocalConfiguration(),
    ) {
        if (executors != null) {
            return
        }
        val meta = apiCallMetaCollector.collect()
        val mergedLocalConfiguration = MergedLocalConfiguration(configuration, internalConfiguration)
        val executors = SpectoExecutors(mergedLocalConfiguration.debug, mergedLocalConfiguration.enableIdlingResources)
        this.executors = executors
        async.apiCallMetaCollector = apiCallMetaCollector
        async.executor = executors.tracing
        executors.tracing.execute(
            InitRunnable(
                application,
                mergedLocalConfiguration,
                executors,
                apiCallMetaCollector,
                ActivityTracker(application),
                meta,
            )
        )
    }

    /**
     * Ends the startup trace. Call it once the app is ready for use.
     */
    @JvmStatic
    fun markAppStartupComplete() = runWithMeta { MarkAppStartupCompleteRunnable(it) }

    @JvmStatic
    fun startTrace(interactionName: String) = runWithMeta { StartTraceRunnable(it, interactionName) }

    @JvmStatic
    fun annotateTrace(interactionName: String, key: String, value: String) =
        async.annotateTrace(interactionName, key, value)

    @JvmStatic
    fun endTrace(interactionName: String) = runWithMeta { EndTraceRunnable(it, interactionName) }

    /**
     * Starts a span of the active trace; the returned handler annotates and ends it.
     */
    @JvmStatic
    fun startSpan(name: String): SpanHandler = async.startSpan(name)

    @JvmStatic
    fun annotateSpan(name: String, key: String, value: String) = runWithMeta { AnnotateSpanRunnable(it, name, key, value) }

    @JvmStatic
    fun endSpan(name: String) = runWithMeta { EndSpanRunnable(it, name) }

    /**
     * Uploads the written traces now, on the tracing thread after the calls made before, and waits
     * for the upload at most [timeout].
     */
    internal fun uploadTraces(label: String, timeout: Long, unit: TimeUnit) {
        val executor = executors?.tracing ?: return
        if (!async.enabled) {
            return
        }
        nullableGraph?.logManager?.debug("$label uploads the pending traces")
        val lock = Object()
        synchronized(lock) {
            executor.execute(UploadTracesRunnable(async, lock, unit.toMillis(timeout)))
            lock.wait(unit.toMillis(timeout))
        }
    }

    private inline fun runWithMeta(runnable: (ApiCallMeta) -> Runnable) {
        if (!async.enabled) {
            return
        }
        val executor = async.executor ?: return
        val meta = apiCallMetaCollector.collect() ?: return
        executor.execute(runnable(meta))
    }
}
