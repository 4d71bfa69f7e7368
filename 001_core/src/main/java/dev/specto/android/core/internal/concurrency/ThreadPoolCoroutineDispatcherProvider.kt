/*
 * Builds a coroutine dispatcher backed by a new executor whose threads come from the given
 * factory. When idling resources are enabled, the dispatcher is wrapped in
 * IdlingCoroutineDispatcher under the given resource name.
 */
package dev.specto.android.core.internal.concurrency

import dev.specto.android.testing.shared.IdlingCoroutineDispatcher
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

internal class ThreadPoolCoroutineDispatcherProvider(
    private val enableIdlingResources: Boolean
) {

    fun newDispatcher(
        resourceName: String,
        threadFactory: ThreadFactory,
        threadCount: Int
    ): CoroutineDispatcher {
        // A count of 1 selects a single-thread executor, and any other count goes to
        // newFixedThreadPool, which throws IllegalArgumentException for counts below 1.
        val executor = when (threadCount) {
            1 -> Executors.newSingleThreadExecutor(threadFactory)
            else -> Executors.newFixedThreadPool(threadCount, threadFactory)
        }
        val coroutineDispatcher = executor.asCoroutineDispatcher()
        return when (enableIdlingResources) {
            true -> IdlingCoroutineDispatcher(idlingResourceName = resourceName, delegate = coroutineDispatcher)
            else -> coroutineDispatcher
        }
    }
}
