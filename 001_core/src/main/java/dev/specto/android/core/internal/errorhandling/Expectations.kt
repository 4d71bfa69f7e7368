package dev.specto.android.core.internal.errorhandling

import dev.specto.android.core.internal.graph.graph
import dev.specto.belay.Expect

/**
 * The SDK's expectations; failures go to [Expect.onGlobalFail].
 */
@JvmField
internal val expect = Expect()

/**
 * Expects to run on the tracing thread; called as `isTracingThread(expect)` or
 * `expect.isTracingThread()`.
 */
internal val isTracingThread: Expect.() -> Unit = {
    this(graph.executors.tracingThread == Thread.currentThread(), "Expected to run on the tracing thread")
}

/**
 * A plugin whose expectation fails shuts the SDK down: see [DisableControllerAndReturn].
 */
internal typealias ShutdownAndReturn<T> = DisableControllerAndReturn<T>
