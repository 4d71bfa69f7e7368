/*
 * Checks the trace upload: the scheduled unique work with its network and battery constraints, the
 * envelope posted to the endpoint taken from the DSN, and the trace kept on disk after a failed
 * upload. startWithDsn points the upload at the test's server only through the DSN. recordTrace
 * writes a trace file, which the work or TestSpecto.uploadTraces then sends.
 */
package dev.specto.android.core

import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import dev.specto.android.testing.shared.InternalLocalConfiguration
import dev.specto.proto.TraceGenerated.Trace
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Polls [infos] until one of them matches [done], for work that runs on the SDK's io executor.
 */
internal fun awaitWork(infos: () -> List<WorkInfo>, done: (WorkInfo) -> Boolean): WorkInfo {
    // Polls every 20 ms for up to 10 s. On timeout it throws with the last work infos, so the
    // failure shows their states.
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        infos().firstOrNull(done)?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("Work not done: ${infos()}")
}

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * Binds to a free port on loopback, and that port goes into the DSN.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Leaves the upload endpoint to the DSN, which points at [server].
     */
    private fun startWithDsn() = startSpecto(
        internalConfiguration = InternalLocalConfiguration(
            configEndpointOverride = "http://127.0.0.1:1",
            diagnosticsEndpointOverride = "http://127.0.0.1:1",
        ),
        dsn = "http://dsn-key@127.0.0.1:${server.port}/7",
    )

    /**
     * Waiting on the tracing thread makes sure the trace file is written before the test goes on.
     */
    private fun recordTrace(name: String) {
        Specto.startTrace(name)
        Specto.endTrace(name)
        awaitTracingThread()
    }

    @Test
    fun writtenTraceIsUploadedAsAnEnvelopeToTheDsnEndpoint() {
        val application = startWithDsn()
        // A plain 200 is queued for the one upload this test expects.
        server.enqueue(MockResponse())
        recordTrace("checkout")

        val workManager = WorkManager.getInstance(application)
        val uploads = { workManager.getWorkInfosForUniqueWork("specto-trace-upload").get() }
        val work = awaitWork(uploads) { it.state == WorkInfo.State.ENQUEUED }
        // The upload waits for an unmetered network and a battery that is not low.
        assertEquals(NetworkType.UNMETERED, work.constraints.requiredNetworkType)
        assertTrue(work.constraints.requiresBatteryNotLow())
        // Nothing is sent while the constraints are unmet.
        assertEquals(0, server.requestCount)
        // The test driver marks the constraints met, which lets the enqueued work run.
        WorkManagerTestInitHelper.getTestDriver(application)!!.setAllConstraintsMet(work.id)
        awaitWork(uploads) { it.state == WorkInfo.State.SUCCEEDED }

        val request = server.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        // The path and the key come from the DSN: project 7, key dsn-key.
        assertEquals("/api/7/envelope/?sentry_key=dsn-key", request.path)
        assertEquals("application/x-sentry-envelope", request.getHeader("Content-Type"))
        val body = request.body
        // The first line of the envelope is a JSON header with a 32-character event_id.
        assertEquals(32, JSONObject(body.readUtf8LineStrict()).getString("event_id").length)
        // The item header gives the type and the byte length of the payload that follows.
        val item = JSONObject(body.readUtf8LineStrict())
        assertEquals("profiling_trace", item.getString("type"))
        // Exactly that many bytes parse as the recorded trace.
        assertEquals("checkout", Trace.parseFrom(body.readByteArray(item.getLong("length"))).interactionName)
        assertEquals("\n", body.readUtf8())
        // walk also looks into subdirectories, so no file is left anywhere under the trace
        // directory.
        assertTrue(graph.files.traceDir.walk().none { it.isFile })
    }

    @Test
    fun failedUploadLeavesTheTracePendingForALaterTry() {
        startWithDsn()
        server.enqueue(MockResponse().setResponseCode(500))
        recordTrace("checkout")

        // Runs an upload directly, without waiting for WorkManager.
        TestSpecto.uploadTraces()

        assertEquals("/api/7/envelope/?sentry_key=dsn-key", server.takeRequest(1, TimeUnit.SECONDS)!!.path)
        assertEquals("checkout", writtenTraces().single().interactionName)
        // After the 500, the trace file is still there and the queued directory holds nothing.
        assertTrue(graph.files.traceDir.resolve("queued").listFiles().isNullOrEmpty())

        server.enqueue(MockResponse())
        // The second try gets a 200 and removes every file.
        TestSpecto.uploadTraces()
        assertEquals("/api/7/envelope/?sentry_key=dsn-key", server.takeRequest(1, TimeUnit.SECONDS)!!.path)
        assertTrue(graph.files.traceDir.walk().none { it.isFile })
    }
}
