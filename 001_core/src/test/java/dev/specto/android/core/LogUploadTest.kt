/*
 * Checks that an internal error leads to the compressed SDK log being uploaded. A mock server
 * answers authentication and the log endpoint, and an unknown memory trim level is raised during a
 * trace. The test then lets the enqueued upload work run before inspecting the request it sent.
 */
package dev.specto.android.core

import android.os.Looper
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import dev.specto.proto.ConfigurationGenerated.MemoryPressureConfiguration
import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import dev.specto.proto.GlobalGenerated.GlobalConfiguration
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.decodeHex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogUploadTest {
    /**
     * Port 0 lets the system pick a free loopback port.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun internalErrorUploadsTheCompressedLog() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                "/authenticate" -> MockResponse().setBody("""{"token":"t1"}""")
                "/log" -> MockResponse()
                else -> MockResponse().setResponseCode(404)
            }
        }
        val application = startSpecto(
            GlobalConfiguration.newBuilder().setEnabled(true).setTrace(
                TraceConfiguration.newBuilder().setMemoryPressure(MemoryPressureConfiguration.newBuilder().setEnabled(true))
            ).build(),
            internalConfiguration = localEndpoints(server.url("").toString().trimEnd('/')),
        )
        val workManager = WorkManager.getInstance(application)
        val logUploads = { workManager.getWorkInfosForUniqueWork("specto-log-upload").get() }
        // Every log upload shares this unique work name, so an empty list means the start enqueued
        // none.
        assertTrue(logUploads().isEmpty())

        Specto.startTrace("trim")
        awaitTracingThread()
        // 12345 is no known trim level; the memory pressure plugin enabled above reports it, and
        // after that report the log upload is enqueued.
        application.onTrimMemory(12345)
        // Runs what the trim callback posted to the main looper before the trace ends.
        shadowOf(Looper.getMainLooper()).idle()
        Specto.endTrace("trim")
        awaitTracingThread()

        val work = awaitWork(logUploads) { it.state == WorkInfo.State.ENQUEUED }
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        // The work waits on a connected network; the test driver marks that constraint met so
        // WorkManager runs it.
        WorkManagerTestInitHelper.getTestDriver(application)!!.setAllConstraintsMet(work.id)
        awaitWork(logUploads) { it.state == WorkInfo.State.SUCCEEDED }

        // takeRequest blocks until a request arrives; first skips the authenticate call and any
        // other path.
        val log = generateSequence { server.takeRequest() }.first { it.path == "/log" }
        assertEquals("POST", log.method)
        assertEquals("application/x-lz4", log.getHeader("Content-Type"))
        // The token is the one the /authenticate response carried.
        assertEquals("Bearer t1", log.getHeader("Authorization"))
        // Reads only the first four bytes of the body and compares them with a fixed prefix.
        assertEquals("04224d18".decodeHex(), log.body.readByteString(4))
    }
}
