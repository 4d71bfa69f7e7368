/*
 * Starts the SDK under Robolectric and checks two cases that keep it from tracing: a blank API
 * key, and a crash marker file. Each case is followed by a normal start that traces again.
 */
package dev.specto.android.core

import androidx.work.WorkManager
import dev.specto.android.core.internal.traces.NoOpSpanHandler
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InitTest {
    @Test
    fun aBlankApiKeyIsRefusedAndAKeyStartsTheSdk() {
        startSpecto(apiKey = " ")
        assertTrue(ShadowLog.getLogs().any { it.msg == "Specto requires setting meta-data dev.specto.API_KEY in AndroidManifest.xml" })
        // While the start is refused, startSpan hands back the shared no-op handler.
        assertSame(NoOpSpanHandler, Specto.startSpan("ignored"))
        assertFalse(tracesAnInteraction())

        startSpecto()
        assertTrue(tracesAnInteraction())
    }

    @Test
    fun aCrashMarkerKeepsThatStartOffAndIsCleared() {
        val marker = RuntimeEnvironment.getApplication().filesDir.resolve("specto").apply { mkdirs() }.resolve(".crash_marker")
        marker.createNewFile()
        startSpecto()
        assertTrue(ShadowLog.getLogs().any { it.msg == "Specto is disabled: Detected an initialization crash" })
        // The marker is removed even on the start it disabled, so only that one start stays off.
        assertFalse(marker.exists())
        assertFalse(tracesAnInteraction())

        val application = startSpecto()
        assertTrue(tracesAnInteraction())
        // The start's configuration fetch, which fails here (no server), ends the detection too.
        val workManager = WorkManager.getInstance(application)
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 50 ms, for at most 5 seconds, until the one AT_INIT work finishes; single
        // fails if there is not exactly one such work.
        while (!workManager.getWorkInfosByTag("AT_INIT").get().single().state.isFinished && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertFalse(marker.exists())
    }

    /**
     * An empty trace, started and ended at once, is enough to leave a trace file whenever tracing
     * is on.
     */
    private fun tracesAnInteraction(): Boolean {
        Specto.startTrace("init")
        Specto.endTrace("init")
        awaitTracingThread()
        return writtenTraces().isNotEmpty()
    }
}
