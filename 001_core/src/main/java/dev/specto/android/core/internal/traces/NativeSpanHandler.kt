package dev.specto.android.core.internal.traces

import dev.specto.android.core.SpanHandler
import dev.specto.android.core.internal.native_.NativeController
import java.util.concurrent.ExecutorService

/**
 * A span of the active trace, known to the native side by the id that its start returned. The id
 * is only read and written on the tracing executor.
 */
internal class NativeSpanHandler(
    private val apiCallMetaCollector: ApiCallMetaCollector,
    private val nativeController: NativeController,
    private val tracingExecutor: ExecutorService,
    private val name: String,
) : SpanHandler {
    private var id: BooleanArray? = null

    fun start() {
        val meta = apiCallMetaCollector.collect() ?: return
        tracingExecutor.execute { id = nativeController.startSpan(name, meta.timestampNs, meta.threadId) }
    }

    override fun annotate(key: String, value: String) {
        val meta = apiCallMetaCollector.collect() ?: return
        tracingExecutor.execute { nativeController.annotateSpanWithId(id, key, value, meta.timestampNs, meta.threadId) }
    }

    override fun end() {
        val meta = apiCallMetaCollector.collect() ?: return
        tracingExecutor.execute { nativeController.endSpanWithId(id, meta.timestampNs, meta.threadId) }
    }
}
