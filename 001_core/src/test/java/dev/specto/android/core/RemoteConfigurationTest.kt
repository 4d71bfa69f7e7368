/*
 * Checks how the SDK fetches its global configuration from a local MockWebServer: the at-init
 * fetch work, the caching and renewal of the bearer token, and what happens on retry codes and on
 * a payload that does not parse. Each test gets its own server and calls startSpecto before it
 * reads graph, which only exists after that call. The first test answers through a Dispatcher so
 * it can hold a response back. The other two queue responses, which the server hands out in the
 * order requests arrive.
 */
package dev.specto.android.core

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import dev.specto.android.core.internal.configuration.MergedLocalConfiguration
import dev.specto.android.core.internal.network.SpectoService
import dev.specto.proto.ConfigurationGenerated.TraceUploadConfiguration
import dev.specto.proto.GlobalGenerated.GlobalConfiguration
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class RemoteConfigurationTest {
    /**
     * Binding to port 0 lets the system pick a free port on the loopback address, so each test
     * instance has its own server.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val url = server.url("").toString().trimEnd('/')

    @After
    fun stopServer() = server.shutdown()

    /**
     * The name becomes the bearer token: the second test expects it in the Authorization header of
     * each /config request that follows.
     */
    private fun token(name: String) = MockResponse().setBody("""{"token":"$name"}""")

    /**
     * The body is the raw protobuf bytes, sent as an octet stream.
     */
    private fun configuration(bytes: ByteArray) =
        MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(bytes))

    /**
     * get() blocks on the WorkManager future and returns every work item tagged AT_INIT.
     */
    private fun atInitFetch() = WorkManager.getInstance(graph.application).getWorkInfosByTag("AT_INIT").get()

    @Test
    fun fetchedConfigurationTurnsTracingOnFromTheNextTrace() {
        val fetched = GlobalConfiguration.newBuilder().setEnabled(true).build()
        // Holds the configuration response back, so the first trace runs while tracing is still
        // waiting for the remote configuration.
        val release = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            // This runs on the server's own thread, so the await blocks only this response (for up
            // to 10 s), not the test.
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                "/authenticate" -> token("t1")
                else -> configuration(fetched.toByteArray()).also { release.await(10, TimeUnit.SECONDS) }
            }
        }
        // With configuration = null, no stored global_configuration file is written, so the SDK
        // has only what the fetch will bring.
        startSpecto(
            configuration = null,
            spectoConfiguration = SpectoConfiguration(waitForRemoteConfiguration = true, traceStartup = false, traceActivities = false),
            internalConfiguration = localEndpoints(url),
        )
        Specto.startTrace("before")
        Specto.endTrace("before")
        awaitTracingThread()
        // The trace recorded before the fetch finished left no file.
        assertTrue(writtenTraces().isEmpty())

        release.countDown()
        awaitWork(::atInitFetch) { it.state == WorkInfo.State.SUCCEEDED }
        // Work queued on the tracing thread when the fetch finished has run before the next trace
        // starts.
        awaitTracingThread()
        Specto.startTrace("after")
        Specto.endTrace("after")
        awaitTracingThread()

        assertEquals("after", writtenTraces().single().interactionName)
        // The fetched configuration is also stored in the files root, the same file startSpecto
        // seeds.
        assertEquals(fetched, GlobalConfiguration.parseFrom(graph.files.rootDir.resolve("global_configuration").readBytes()))
    }

    @Test
    fun tokenIsCachedForAnHourAndA401IsRetriedOnce() {
        startSpecto()
        // The service is built by hand against the mock server; startSpecto's own endpoints point
        // at port 1, so SDK background work sends nothing here.
        val service = SpectoService(graph.fetcher, MergedLocalConfiguration(SpectoConfiguration(), localEndpoints(url)), graph.appData)
        val ok = MockResponse()
        val unauthorized = MockResponse().setResponseCode(401)
        val codes = mutableListOf<Int>()
        // Queues the given responses, makes one getConfig call and records its response code.
        fun fetch(vararg responses: MockResponse) {
            responses.forEach(server::enqueue)
            codes += service.getConfig().responseCode
        }

        fetch(token("t1"), ok)
        fetch(ok)
        // An hour later the cached t1 is no longer used: the next call authenticates again.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        fetch(token("t2"), ok)
        // A 401 with t2 leads to one new token, t3, and the /config call is repeated with it.
        fetch(unauthorized, token("t3"), ok)
        // The repeated call gets a 401 again, and that 401 is returned: the list shows no further
        // /authenticate.
        fetch(unauthorized, token("t4"), unauthorized)
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // A 403 from /authenticate ends the call with 403, and its body appears in the logged
        // expectation failure.
        fetch(MockResponse().setResponseCode(403).setBody("bad key"))

        val requests = List(server.requestCount) { server.takeRequest() }
        assertEquals(
            listOf(
                "/authenticate", "/config t1", "/config t1",
                "/authenticate", "/config t2", "/config t2", "/authenticate", "/config t3",
                "/config t3", "/authenticate", "/config t4", "/authenticate",
            ),
            requests.map { (it.requestUrl!!.encodedPath + " " + it.getHeader("Authorization")?.removePrefix("Bearer ")).removeSuffix(" null") },
        )
        // The first authentication posts the API key that startSpecto put into the manifest
        // meta-data.
        assertEquals("key=test-api-key", requests[0].body.readUtf8())
        assertEquals(listOf(200, 200, 200, 200, 401, 403), codes)
        assertTrue(ShadowLog.getLogs().any { it.msg == "Expectation failed: Authentication failed: bad key" })
    }

    @Test
    fun retryCodesRetryAndAnInvalidPayloadRevertsToTheDefaults() {
        // Queued in request order: the token, then a 503 for the first configuration attempt, then
        // bytes that do not parse as a configuration.
        server.enqueue(token("t1"))
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(configuration(byteArrayOf(0x12, 0x05, 0x01)))
        // The stored configuration sets a batch size of 3, so the asserts at the end show that the
        // defaults replaced it.
        val application = startSpecto(
            configuration = GlobalConfiguration.newBuilder().setEnabled(true)
                .setTraceUpload(TraceUploadConfiguration.newBuilder().setMaxBatchSize(3)).build(),
            internalConfiguration = localEndpoints(url),
        )

        // The 503 put the work back in the queue after its first run.
        awaitWork(::atInitFetch) { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }
        // The retry waits out its backoff: it is let run now, asked again until the scheduler has it.
        val driver = WorkManagerTestInitHelper.getTestDriver(application)!!
        awaitWork(::atInitFetch) {
            if (it.state == WorkInfo.State.ENQUEUED) driver.setInitialDelayMet(it.id)
            it.state == WorkInfo.State.FAILED
        }

        // After the failed payload, the configuration in memory and the one on disk both equal the
        // manager's defaults.
        val manager = graph.globalConfigurationManager
        assertEquals(manager.defaultConfiguration, manager.getGlobalConfiguration())
        assertEquals(manager.defaultConfiguration, GlobalConfiguration.parseFrom(graph.files.rootDir.resolve("global_configuration").readBytes()))
    }
}
