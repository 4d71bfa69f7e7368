/*
 * Checks that the CPU, memory pressure and Android method trace plugins feed the trace when
 * enabled. It also checks that a tracing executor schedule cancelled before it runs reports done.
 * Each plugin either logs entries into the trace or reports a failed expectation, which shows up
 * in the Robolectric log.
 */
package dev.specto.android.core

import android.content.ComponentCallbacks2
import android.os.Looper
import dev.specto.proto.ConfigurationGenerated.AndroidTraceConfiguration
import dev.specto.proto.ConfigurationGenerated.CpuConfiguration
import dev.specto.proto.ConfigurationGenerated.MemoryPressureConfiguration
import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import dev.specto.proto.EntryGenerated.Entry
import dev.specto.proto.GlobalGenerated.GlobalConfiguration
import dev.specto.proto.MemorypressureGenerated.MemoryPressureLevel
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PluginEntriesTest {
    @Test
    fun enabledPluginsLogTheirEntriesIntoTheTrace() {
        // CPU is sampled at 10 Hz and method tracing at 100 Hz, with memory pressure on.
        val application = startSpecto(
            GlobalConfiguration.newBuilder().setEnabled(true).setTrace(
                TraceConfiguration.newBuilder()
                    .setCpu(CpuConfiguration.newBuilder().setEnabled(true).setSamplingRateHz(10))
                    .setMemoryPressure(MemoryPressureConfiguration.newBuilder().setEnabled(true))
                    .setAndroidTrace(AndroidTraceConfiguration.newBuilder().setEnabled(true).setSamplingRateHz(100))
            ).build()
        )
        Specto.startTrace("plugins")
        awaitTracingThread()
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        // An unknown level is reported rather than logged, so only the first call yields an entry.
        application.onTrimMemory(12345)
        // Delivers the callbacks posted to the main looper, then waits for the tracing thread to
        // log them.
        shadowOf(Looper.getMainLooper()).idle()
        awaitTracingThread()
        Specto.endTrace("plugins")
        awaitTracingThread()

        val entries = writtenTraces().single().entriesList
        val cpu = entries.filter { it.type == Entry.Type.CPU_INFO }
        // Requires at least one CPU sample, each with positive user time.
        assertTrue(cpu.isNotEmpty() && cpu.all { it.cpuInfo.userTimeNs > 0 })
        assertEquals(
            listOf(MemoryPressureLevel.ANDROID_TRIM_RUNNING_LOW),
            entries.filter { it.type == Entry.Type.MEMORY_PRESSURE }.map { it.memoryPressureLevel },
        )
        val reported = ShadowLog.getLogs().map { it.msg }
        assertTrue("Expectation failed: Memory level is unknown: 12345" in reported)
        // Robolectric's method tracing writes "trace data", no method trace: the parser refuses it and no entry is logged.
        assertTrue(reported.any { it.startsWith("Expectation failed: Could not parse trace") })
        assertTrue(entries.none { it.type == Entry.Type.ANDROID_TRACE })
    }

    @Test
    fun aSampleScheduleCancelledBeforeItRunsIsDone() {
        startSpecto()
        // A one-hour delay keeps the task from running during the test.
        val schedule = graph.executors.tracing.schedule({}, 1, TimeUnit.HOURS)

        // cancel returns true only for a task not yet run or cancelled, and a cancelled future is
        // done.
        assertTrue(schedule.cancel(false))
        assertTrue(schedule.isDone)
    }
}
