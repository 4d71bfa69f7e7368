/*
 * Declares the objects the rest of the SDK reads from the graph, and holds the one process-wide
 * instance in nullableGraph. `graph` is the non-null accessor for code that only runs after init.
 */
package dev.specto.android.core.internal.graph

import dev.specto.android.core.internal.concurrency.SpectoExecutors
import dev.specto.android.core.internal.configuration.GlobalConfigurationManager
import dev.specto.android.core.internal.controller.Controller
import dev.specto.android.core.internal.controller.InitializationCrashDetector
import dev.specto.android.core.internal.logging.LogManager
import dev.specto.android.core.internal.native_.NativeController
import dev.specto.android.core.internal.native_.NativeTime
import dev.specto.android.core.internal.traces.DirectTraceFileUploader

/**
 * The SDK's objects, created once by [dev.specto.android.core.internal.InitRunnable].
 */
internal interface Graph {
    /**
     * Nullable here, though DefaultGraph narrows it to non-null.
     */
    val controller: Controller?
    val executors: SpectoExecutors
    val nativeTime: NativeTime
    val nativeController: NativeController
    val logManager: LogManager
    val initializationCrashDetector: InitializationCrashDetector
    val globalConfigurationManager: GlobalConfigurationManager
    val directTraceFileUploader: DirectTraceFileUploader?
}

/**
 * Null until init assigns it; code that may run earlier, such as the uncaught-exception handler,
 * reads this and skips its work on null.
 */
@JvmField
internal var nullableGraph: Graph? = null

/**
 * Throws IllegalStateException if read before nullableGraph has been assigned.
 */
internal val graph: Graph
  get() = checkNotNull(nullableGraph)
