/*
 * Drives the public trace and span calls, then reads back the trace file written for them to check
 * names, annotations and timestamps.
 */
package dev.specto.android.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InteractionTraceTest {
    @Test
    fun traceWithAnnotationAndSpansIsWrittenToTheTraceDirectory() {
        startSpecto()
        Specto.startTrace("checkout")
        Specto.annotateTrace("checkout", "cart", "3 items")
        // One span is driven through its handle and the other by name, and both end up in the same
        // trace.
        val span = Specto.startSpan("load")
        span.annotate("source", "network")
        span.end()
        Specto.startSpan("render")
        Specto.annotateSpan("render", "frames", "12")
        Specto.endSpan("render")
        Specto.endTrace("checkout")
        awaitTracingThread()

        val trace = writtenTraces().single()
        assertEquals("checkout", trace.interactionName)
        assertEquals("cart" to "3 items", trace.annotationsList.single().let { it.key to it.value })
        assertEquals(listOf("load", "render"), trace.spansList.map { it.name })
        assertEquals("network", trace.spansList[0].annotationsList.single().value)
        assertEquals("12", trace.spansList[1].annotationsList.single().value)
        // An end timestamp above 0 shows each span was actually ended, not left at the proto
        // default.
        assertTrue(trace.spansList.all { it.endTimestampNs >= it.startTimestampNs && it.endTimestampNs > 0 })
        assertTrue(trace.endTimestampNs >= trace.startTimestampNs)
    }

    @Test
    fun annotatingATraceThatIsNotActiveOnlyWarns() {
        startSpecto()
        Specto.annotateTrace("absent", "key", "value")
        awaitTracingThread()

        // No trace was started, so the annotation only logs this warning and no file is written.
        assertTrue(ShadowLog.getLogs().any { it.msg == "The trace \"absent\" was annotated but it is not active" })
        assertTrue(writtenTraces().isEmpty())
    }
}
