/*
 * Runs OkHttp calls through SpectoInterceptor and SpectoEventListener inside a trace and checks
 * the network request entries logged into it. It then checks how SpectoPatternNetworkRequestMapper
 * matches URLs to group names. A request is logged only when its URL matches a group pattern. The
 * patterns come either from the app's configuration, with an internal prefix, or from a lambda
 * given to the interceptor.
 */
package dev.specto.android.core

import dev.specto.android.core.internal.plugins.SpectoPatternNetworkRequestMapper
import dev.specto.android.testing.shared.InternalLocalConfiguration
import dev.specto.proto.ConfigurationGenerated.NetworkConfiguration
import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import dev.specto.proto.EntryGenerated.Entry
import dev.specto.proto.GlobalGenerated.GlobalConfiguration
import dev.specto.proto.NetworkingGenerated.HTTPMethod
import java.io.IOException
import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkRequestTest {
    /**
     * Configuration with the network plugin and URL logging turned on, shared by both traced
     * tests.
     */
    private val networkEnabled = GlobalConfiguration.newBuilder().setEnabled(true).setTrace(
        TraceConfiguration.newBuilder()
            .setNetwork(NetworkConfiguration.newBuilder().setEnabled(true).setUrlLoggingEnabled(true))
    ).build()

    /** Runs [requests] inside a trace and returns the trace's network request entries. */
    private fun tracedRequests(requests: () -> Unit): List<Entry> {
        Specto.startTrace("network")
        // Waited on so the trace is active before any request is made.
        awaitTracingThread()
        try {
            requests()
            awaitTracingThread()
        } finally {
            // Ended even on failure, so the next test does not find this trace still active.
            Specto.endTrace("network")
            awaitTracingThread()
        }
        // single fails unless exactly one trace was written.
        return writtenTraces().single().entriesList.filter { it.type == Entry.Type.NETWORK_REQUEST }
    }

    @Test
    fun matchedRequestIsLoggedIntoTheActiveTraceAndUnmatchedOneIsNot() {
        val server = MockWebServer()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // One 201 response with a 5-byte body for each of the two calls below.
        repeat(2) { server.enqueue(MockResponse().setResponseCode(201).setBody("hello")) }
        val base = "http://127.0.0.1:${server.port}"
        // Patterns come from the app's configuration, prefixed with the internal urlGroupPrefix.
        startSpecto(
            networkEnabled,
            SpectoConfiguration(
                traceStartup = false,
                traceActivities = false,
                urlGroupsBuilder = { SpectoUrlGroups.Builder().add("users/*", "UserById").build() },
            ),
            localEndpoints("http://127.0.0.1:1").run {
                InternalLocalConfiguration(
                    configEndpointOverride = configEndpointOverride,
                    diagnosticsEndpointOverride = diagnosticsEndpointOverride,
                    uploadEndpointOverride = uploadEndpointOverride,
                    urlGroupPrefix = "api/",
                )
            },
        )
        // The interceptor is built without a mapper here, so the configured groups decide what is
        // logged.
        val client = OkHttpClient.Builder().addInterceptor(SpectoInterceptor()).eventListener(SpectoEventListener()).build()
        val bodies = mutableListOf<String>()
        val entries = tracedRequests {
            // The response is kept open and read only after the other call.
            val matched = client.newCall(
                Request.Builder().url("$base/api/users/42?token=secret").header("Cache-Control", "no-cache")
                    .post("abc".toRequestBody()).build()
            ).execute()
            // /other matches no pattern, so its call goes through but leaves no entry.
            client.newCall(Request.Builder().url("$base/other").build()).execute().use { bodies += it.body!!.string() }
            // The app still reads the response after the request was logged.
            awaitTracingThread()
            matched.use { bodies += it.body!!.string() }
        }
        server.shutdown()

        assertEquals(listOf("hello", "hello"), bodies)
        // single shows the unmatched call was not logged.
        val request = entries.single().networkRequest
        assertEquals("UserById", request.description)
        assertEquals(HTTPMethod.POST, request.method)
        // The host, and the query with its token, are dropped; the segment 42, matched by *,
        // becomes <param0>.
        assertEquals("api/users/<param0>", request.url)
        assertTrue(request.clientSuccessful)
        assertEquals(201, request.statusCode)
        assertEquals("no-cache", request.requestCacheControl)
        assertTrue(request.requestHeadersSizeBytes > 0 && request.responseHeadersSizeBytes > 0)
        // The request body abc is 3 bytes and the response body hello is 5.
        assertEquals(3L to 5L, request.requestBodySizeBytes to request.responseBodySizeBytes)
        assertTrue(request.responseFromNetwork && !request.responseFromLocalCache)
        assertTrue(request.fetchDurationNs > 0)
        // Event metrics come from SpectoEventListener, which saw at least one connect start.
        assertTrue(request.hasOkHttpRequestEventMetrics() && request.okHttpRequestEventMetrics.connectStartNsCount > 0)
    }

    @Test
    fun failedRequestIsLoggedWithItsClientError() {
        startSpecto(networkEnabled)
        // No configured groups here; the lambda gives the pattern and group name directly.
        val client = OkHttpClient.Builder()
            .addInterceptor(SpectoInterceptor { "users/*" to "UserById" })
            .eventListener(SpectoEventListener())
            .build()
        val entries = tracedRequests {
            // Nothing listens on port 1: the connection is refused and the caller still sees it.
            assertThrows(IOException::class.java) {
                client.newCall(Request.Builder().url("http://127.0.0.1:1/users/7").build()).execute()
            }
        }

        // The refused call is still logged once, with the group name from the lambda.
        val request = entries.single().networkRequest
        assertEquals("UserById", request.description)
        assertFalse(request.clientSuccessful)
        assertTrue(request.clientError.domain.isNotEmpty())
        // No response arrived, so the status code stays 0.
        assertEquals(0, request.statusCode)
    }

    @Test
    fun patternsMatchTheRedactedUrl() {
        // An ordered map from pattern to group name; the mapper is used directly, without starting
        // the SDK.
        val mapper = SpectoPatternNetworkRequestMapper(
            linkedMapOf(
                "v3/document/*/view" to "DocumentView",
                "static/**" to "Static",
            )
        )
        // Builds an OkHttp request from url and returns its group name, or null when no pattern
        // matches.
        fun group(url: String) = mapper.mapToGroup(Request.Builder().url(url).build())

        // `*` matches exactly one path segment; query and user info are not part of the match.
        assertEquals("DocumentView", group("https://user@example.com/v3/document/634c78e0/view?page=2"))
        // Two segments sit between document and view here, one more than * takes.
        assertNull(group("https://example.com/v3/document/634c78e0/pages/view"))
        // Repeated and trailing slashes are ignored.
        assertEquals("DocumentView", group("https://example.com//v3///document/a1/view/"))
        // A trailing `**` matches any depth.
        assertEquals("Static", group("http://example.com/static/img/2x/logo.png"))
        // Nothing matches: the request is not logged.
        assertNull(group("https://example.com/v3/user/12"))
    }
}
