/*
 * Wraps another dispatcher so Espresso waits for coroutine work. A counter goes up before each
 * block is handed on and down when that block finishes, and each instance registers itself with
 * Espresso when it is constructed.
 */
package dev.specto.android.testing.shared

import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Runnable

/**
 * Dispatches to [delegate] and is an Espresso idling resource, idle while none of its blocks run.
 */
class IdlingCoroutineDispatcher(
    private val idlingResourceName: String,
    private val delegate: CoroutineDispatcher,
) : CoroutineDispatcher(), IdlingResource {
    private val running = AtomicInteger(0)

    @Volatile
    private var callback: IdlingResource.ResourceCallback? = null

    init {
        IdlingRegistry.getInstance().register(this)
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // Counted before dispatch, so isIdleNow is already false while the block is still waiting
        // in the delegate's queue.
        running.incrementAndGet()
        delegate.dispatch(context, Runnable {
            try {
                block.run()
            } finally {
                // Runs in finally, so a throwing block still counts down; only the block that
                // brings the count to 0 fires the callback.
                if (running.decrementAndGet() == 0) {
                    callback?.onTransitionToIdle()
                }
            }
        })
    }

    override fun getName(): String = idlingResourceName

    override fun isIdleNow(): Boolean = running.get() == 0

    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {
        this.callback = callback
    }
}
