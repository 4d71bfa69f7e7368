/*
 * Checks the automatic traces and the process start time: the startup trace, the traces of
 * activities opened from others, the start time read from /proc, and markAppStartupComplete from a
 * process that is not the main one. Each test starts the SDK through startSpecto with only the
 * tracing it needs. It drives Robolectric activities and the main looper's clock, waits on the
 * tracing thread, and then reads back the trace files written.
 */
package dev.specto.android.core

import android.app.Activity
import android.app.ActivityManager
import android.os.Looper
import android.os.Process
import dev.specto.android.core.internal.ProcessStartup
import dev.specto.android.core.internal.interactions.StartupTraceManager.Companion.STARTUP_TRACE_NAME
import dev.specto.android.core.internal.plugins.DefaultCpuOSInfo
import dev.specto.proto.AndroidStartupGenerated.AndroidAutomaticTraceEvent.Type
import dev.specto.proto.EntryGenerated.Entry
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * A plain activity, so the SDK sees real lifecycle callbacks; its simple name is in the expected
 * trace and event names.
 */
class TestActivity : Activity()

@RunWith(RobolectricTestRunner::class)
class StartupAndActivityTraceTest {
    @Test
    fun startupIsTracedFromClassLoadUntilMarkedComplete() {
        startSpecto(spectoConfiguration = SpectoConfiguration(traceStartup = true, traceActivities = false))
        // The startup trace is open, so no file exists until startup is marked complete.
        assertTrue(writtenTraces().isEmpty())
        Specto.markAppStartupComplete()
        awaitTracingThread()

        val trace = writtenTraces().single()
        assertEquals(STARTUP_TRACE_NAME, trace.interactionName)
        // The startup trace starts at the time recorded when the Specto class was loaded.
        assertEquals(Specto.classLoadElapsedRealtimeNs, trace.startTimestampNs)
    }

    @Test
    fun anActivityOpenedFromAnotherIsTracedWithItsLifecycleEvents() {
        startSpecto(spectoConfiguration = SpectoConfiguration(traceStartup = false, traceActivities = true))
        Specto.markAppStartupComplete()
        awaitTracingThread()
        val first = Robolectric.buildActivity(TestActivity::class.java).setup()
        // Moves the main looper's clock 11 s on, so the first activity's launch is over before the
        // second one opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val second = Robolectric.buildActivity(TestActivity::class.java).setup()
        awaitTracingThread()
        // Finishes the newer activity first, the way a back stack unwinds; the trace ends only
        // after both are gone.
        for (activity in listOf(second, first)) {
            activity.get().finish()
            activity.pause().stop().destroy()
        }
        awaitTracingThread()

        // Only one trace: the first activity, opened from none, started none.
        val trace = writtenTraces().single()
        assertEquals("dev.specto.activity_TestActivity", trace.interactionName)
        // The activity metrics are in the single automatic-trace entry of the trace.
        val metrics = trace.entriesList.single { it.type == Entry.Type.ANDROID_AUTOMATIC_TRACE }.androidAutomaticActivityMetrics
        // The metrics span the trace exactly, from its start to its end timestamp.
        assertEquals(trace.startTimestampNs, metrics.activityStartElapsedRealtimeNs)
        assertEquals(trace.endTimestampNs, metrics.activityEndElapsedRealtimeNs)
        // The second activity's launch, then both finishing.
        assertEquals(
            listOf(
                Type.ACTIVITY_PRECREATED, Type.ACTIVITY_PRESTARTED, Type.ACTIVITY_FIRST_DRAWN,
                Type.ACTIVITY_STOP, Type.ACTIVITY_POST_DESTROYED, Type.ACTIVITY_STOP, Type.ACTIVITY_POST_DESTROYED,
            ),
            metrics.startupEventsList.map { it.type },
        )
        // All events name the activity by its simple class name.
        assertTrue(metrics.startupEventsList.all { it.activityName == "TestActivity" })
        // The tracker keeps the name of the first activity created.
        assertEquals("TestActivity", graph.activityTracker.firstActivityCreatedName)
    }

    @Test
    fun eachActivityTraceKeepsItsOwnStartAndEvents() {
        startSpecto(spectoConfiguration = SpectoConfiguration(traceStartup = false, traceActivities = true))
        Specto.markAppStartupComplete()
        awaitTracingThread()
        val mainLooper = shadowOf(Looper.getMainLooper())
        // The app's start trace ends, and the next trace starts and ends, before the tracing thread gets to them.
        val tracingThreadFree = CountDownLatch(1)
        Robolectric.buildActivity(TestActivity::class.java).setup()
        // Blocks the tracing executor until the latch opens, so all events of the next two
        // launches wait in its queue together.
        graph.executors.tracing.execute { tracingThreadFree.await() }
        mainLooper.idleFor(Duration.ofSeconds(11))
        val second = Robolectric.buildActivity(TestActivity::class.java).setup()
        mainLooper.idleFor(Duration.ofSeconds(11))
        // Releasing the latch lets the queued events run.
        tracingThreadFree.countDown()
        awaitTracingThread()
        // Back from the back stack while another activity is started and no trace runs.
        second.pause().stop().restart()
        // A new activity opens while the second is stopped.
        Robolectric.buildActivity(TestActivity::class.java).setup()
        mainLooper.idleFor(Duration.ofSeconds(11))
        awaitTracingThread()

        val traces = writtenTraces()
        // Two traces, each built from its own launch even though their events reached the tracing
        // thread together.
        assertEquals(2, traces.size)
        for (trace in traces) {
            val metrics = trace.entriesList.single { it.type == Entry.Type.ANDROID_AUTOMATIC_TRACE }.androidAutomaticActivityMetrics
            assertEquals(trace.startTimestampNs, metrics.activityStartElapsedRealtimeNs)
            // Each trace holds only the three launch events of its own activity.
            assertEquals(listOf(Type.ACTIVITY_PRECREATED, Type.ACTIVITY_PRESTARTED, Type.ACTIVITY_FIRST_DRAWN), metrics.startupEventsList.map { it.type })
        }
    }

    @Test
    fun processStartTimeKeepsItsFractionOfASecondAndAnExitedProcessGivesZero() {
        // Started only for graph.files, which DefaultCpuOSInfo needs.
        startSpecto()
        val cpuOSInfo = DefaultCpuOSInfo(graph.files)
        val ticksPerSecond = cpuOSInfo.clockTicksPerSecond
        // This process or one of its parents, which live as long as the test, that did not start on a whole second.
        val (pid, ticks) = generateSequence(ProcessHandle.current()) { it.parent().orElse(null) }.firstNotNullOf { process ->
            val ticks = File("/proc/${process.pid()}/stat").readText().split(" ")[21].toLong()
            (process.pid().toInt() to ticks).takeIf { ticks % ticksPerSecond != 0L }
        }
        val startup = ProcessStartup(cpuOSInfo)

        // Expects ticks turned straight into milliseconds. At 100 ticks per second, 12345 ticks
        // give 123450 ms, where rounding to seconds first would give 123000.
        assertEquals(ticks * 1000 / ticksPerSecond, startup.getProcessStartTime(pid))
        // No process has this pid, and the start time is then 0.
        assertEquals(0L, startup.getProcessStartTime(Int.MAX_VALUE))
    }

    @Test
    fun markingStartupCompleteFromAnotherProcessOnlyWarns() {
        val application = RuntimeEnvironment.getApplication()
        val processName = "${application.packageName}:remote"
        // Reports this test's own pid under the name "<package>:remote", so the SDK finds itself
        // in a process that is not the main one.
        shadowOf(application.getSystemService(ActivityManager::class.java))
            .setProcesses(listOf(ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null)))
        startSpecto(spectoConfiguration = SpectoConfiguration(traceStartup = true, traceActivities = false))
        Specto.markAppStartupComplete()
        awaitTracingThread()

        assertTrue(
            ShadowLog.getLogs().any {
                it.msg == "Specto.markAppStartupComplete() can only be called from the main process, was called from process \"$processName\""
            }
        )
        // The call only logged a warning: the startup trace is still active and nothing is
        // written.
        assertEquals(STARTUP_TRACE_NAME, graph.controller.interactionTraceManager.activeTrace)
        assertTrue(writtenTraces().isEmpty())
    }
}
