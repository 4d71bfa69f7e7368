/*
 * Sends one HTTP request built from a Request and turns the reply into a Response holding a status
 * code, message and body text. fetch opens the connection, applies the caller's headers, then
 * timeouts, fixed headers and identifying defaults that setHeaderIfUnset adds only when absent,
 * and copies the final header set into request.properties. For non-GET requests it writes one of
 * three body shapes through post or postBuffered, which fix the content length before the output
 * stream is opened. An IOException while sending or reading becomes a Response with code -1
 * instead of propagating.
 */
package dev.specto.android.core.internal.network

import android.app.Application
import android.os.Build
import android.os.Debug
import dev.specto.android.core.internal.ApplicationData
import dev.specto.android.core.internal.extensions.isDeviceEmulator
import dev.specto.android.core.internal.extensions.setHeaderIfUnset
import dev.specto.android.core.internal.extensions.toHexString
import dev.specto.android.core.internal.extensions.writeTo
import dev.specto.android.core.internal.logging.Logger
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

@Suppress("BlockingMethodInNonBlockingContext")
internal open class HttpFetcher(
    application: Application,
    @JvmField val appData: ApplicationData,
    @JvmField val logger: Logger
) : Fetcher {

    /**
     * Both timeouts are in milliseconds and apply to each new connection, so a stalled connect or
     * read gives up after 15 seconds as an IOException.
     */
    @JvmField
    val connectTimeoutInMs = 15000
    @JvmField
    val readTimeoutInMs = 15000

    /**
     * A non-null authToken becomes a Bearer Authorization default; a null token leaves any
     * Authorization header from request.headers untouched.
     */
    override fun fetch(request: Request, authToken: String?): Response {
        logger.info("Making an HTTP request <${request.url}>")
        val urlConnection = request.url.openConnection() as HttpURLConnection

        // Caller headers go first so that setHeaderIfUnset below sees them and keeps them.
        for ((key, values) in request.headers) {
            urlConnection.setRequestProperty(key, values)
        }

        urlConnection.connectTimeout = connectTimeoutInMs
        urlConnection.readTimeout = readTimeoutInMs

        val appId = appData.id
        val appVersionCode = appData.versionCode
        val appVersionName = appData.versionName
        val installationId = appData.installationId

        // Only GET is treated as bodiless; any other Request subtype must match one of the three
        // branches of the when below, or fetch throws.
        val isBodyExpected = request !is Request.GET
        if (isBodyExpected) {
            // doOutput must be on before post asks for the output stream.
            urlConnection.doOutput = true
        }

        // Accept, method and User-Agent are set unconditionally, replacing caller values; id app,
        // version code 7 and name 1.0 give User-Agent app/7/1.0.
        urlConnection.setRequestProperty("Accept", "application/json")
        urlConnection.requestMethod = request.method
        urlConnection.setRequestProperty("User-Agent", "$appId/$appVersionCode/$appVersionName")

        // the headers below are only defaults: headers already set by the caller
        // are not overwritten
        if (authToken != null) {
            urlConnection.setHeaderIfUnset("Authorization", "Bearer $authToken", request)
        }
        urlConnection.setHeaderIfUnset("Content-Type", "application/x-www-form-urlencoded", request)
        urlConnection.setHeaderIfUnset("Specto-App-ID", appId, request)
        urlConnection.setHeaderIfUnset("Specto-Installation-ID", installationId, request)
        urlConnection.setHeaderIfUnset("Specto-App-Version", appVersionCode, request)
        urlConnection.setHeaderIfUnset("Specto-App-Version-Name", appVersionName, request)
        urlConnection.setHeaderIfUnset("Specto-App-Platform", "android", request)
        urlConnection.setHeaderIfUnset("Specto-SDK-Version", "1.2.5", request)
        urlConnection.setHeaderIfUnset(
            "Specto-OS-Version",
            Build.VERSION.SDK_INT.toString(),
            request
        )
        urlConnection.setHeaderIfUnset(
            "Specto-Device-Manufacturer",
            Build.MANUFACTURER,
            request
        )
        urlConnection.setHeaderIfUnset("Specto-Device-Model", Build.MODEL, request)
        urlConnection.setHeaderIfUnset(
            "Specto-Debugger-Attached",
            Debug.isDebuggerConnected().toString(),
            request
        )
        urlConnection.setHeaderIfUnset(
            "Specto-Is-Emulator",
            isDeviceEmulator().toString(),
            request
        )

        // we need to gather headers after setting defaults above
        val requestHeaders = urlConnection.requestProperties
        // Multiple values of one header are joined with commas, so values a and b are stored as
        // a,b; the envelope branch later copies these properties into every item header.
        for (entry in requestHeaders) {
            request.properties[entry.key] = entry.value.joinToString(",")
        }

        // request; a network failure while sending it is reported as status -1 too
        if (isBodyExpected) try {
            when (request) {
                is Request.POSTParams -> {
                    // Builds URL-encoded key=value pairs, adding & only before each pair after the
                    // first; {a: x y, b: 1} gives a=x+y&b=1. The encoded text is ASCII, so its
                    // character count equals the UTF-8 byte count that fixed-length mode needs.
                    val postData = StringBuilder().run {
                        for ((key, value) in request.bodyParams) {
                            if (this.isNotEmpty()) {
                                this.append('&')
                            }
                            this
                                .append(URLEncoder.encode(key, "UTF-8"))
                                .append('=')
                                .append(URLEncoder.encode(value, "UTF-8"))
                        }
                        this.toString()
                    }

                    post(urlConnection, postData.length.toLong()) {
                        OutputStreamWriter(it, Charsets.UTF_8).use { writer ->
                            writer.write(postData)
                        }
                    }
                }
                is Request.POSTFile -> {
                    val file = request.file

                    // The file's length is declared up front, so the streamed bytes must match it
                    // exactly.
                    postBuffered(urlConnection, file.length()) { output, buffer ->
                        file.inputStream().use {
                            it.writeTo(output, buffer)
                        }
                    }
                }
                is Request.POSTEnvelopeConcatenatedTraces -> {
                    // The envelope opens with one JSON line whose event_id is a random UUID with
                    // its dashes removed.
                    val envelopeData = JSONObject()
                    envelopeData.put("event_id", UUID.randomUUID().toString().replace("-", ""))

                    val envelopeString = envelopeData.toString() + "\n"
                    val envelopeByteArray = envelopeString.toByteArray(Charsets.UTF_8)

                    // Session traces come first, then interaction traces; itemHeaders is built
                    // from the same list, so itemHeaders[index] pairs with input[index].
                    val input = request.sessionTraces + request.interactionTraces
                    val itemHeaders = input.map {
                        var type = "profiling_trace"
                        if (request.sessionTraces.contains(it)) {
                            type = "profiling_session"
                        }
                        val jsonObject = JSONObject()

                        // Properties are put after headers, so a property with the same key
                        // replaces the header value, and type and length, put last, win over both.
                        for ((key, value) in request.headers) {
                            jsonObject.put(key, value)
                        }

                        for ((key, value) in request.properties) {
                            jsonObject.put(key, value)
                        }

                        jsonObject.put("type", type)
                        jsonObject.put("length", it.length())
                        (jsonObject.toString() + "\n").toByteArray(Charsets.UTF_8)
                    }

                    // For a 20-byte envelope line, one 50-byte item header and a 1000-byte trace,
                    // the total is 20 + (1000 + 1) + 50 = 1071.
                    var totalLength = envelopeByteArray.size.toLong()
                    // each trace is followed by a "\n"
                    input.forEach { totalLength += it.length() + 1 }
                    itemHeaders.forEach { totalLength += it.size }

                    // Writes in the order the length was counted: envelope line, then per trace
                    // its header line, its bytes and a newline.
                    postBuffered(urlConnection, totalLength) { output, buffer ->
                        output.write(envelopeByteArray)
                        for ((index, trace) in input.withIndex()) {
                            output.write(itemHeaders[index])
                            trace.inputStream().use {
                                it.writeTo(output, buffer)
                            }
                            output.write("\n".toByteArray(Charsets.UTF_8))
                        }
                    }
                }
                else -> throw NoWhenBranchMatchedException()
            }
        } catch (e: IOException) {
            // Send failures, including connect timeouts raised when the output stream opens,
            // return -1 with the exception message as both message and body, and skip the response
            // log.
            return Response(-1, e.message ?: "", e.message ?: "")
        }

        // response
        var responseData = ""
        // A missing Content-Type becomes an empty string, so the check below is simply false.
        val responseHeaderContentType = (urlConnection.getHeaderField("Content-Type") ?: "")

        return try {
            // Codes outside SERVER_NON_ERROR_RANGE read errorStream, which can be null when the
            // server sent no body.
            val inputStream = if (SERVER_NON_ERROR_RANGE.contains(urlConnection.responseCode)) {
                urlConnection.inputStream
            } else {
                urlConnection.errorStream
            }

            // Binary bodies are hex-encoded only for codes in the range, so Response always
            // carries a String.
            if (responseHeaderContentType.contains(
                    "application/octet-stream",
                    ignoreCase = true
                )
                && SERVER_NON_ERROR_RANGE.contains(urlConnection.responseCode)
            ) {
                responseData = inputStream.use { it.readBytes() }.toHexString()
            } else if (inputStream != null) {
                val inputReader = InputStreamReader(inputStream, Charsets.UTF_8)
                responseData = inputReader.buffered().use { it.readText() }
            }

            Response(urlConnection.responseCode, urlConnection.responseMessage ?: "", responseData)
        } catch (e: IOException) {
            Response(-1, e.message ?: "", e.message ?: "")
        }.also {
            logger.info("Received response to HTTP request <${request.url}>: ${it.responseCode} ${it.message}")
        }
    }

    /**
     * Fixed-length streaming must be set before outputStream is opened; it streams the body
     * without buffering it all and fails the request if the written byte count differs from
     * length. The stream is closed even when function throws.
     */
    fun post(connection: HttpURLConnection, length: Long, function: (OutputStream) -> Unit) {
        connection.setFixedLengthStreamingMode(length)
        connection.setRequestProperty("Content-Length", "$length")
        connection.outputStream.use { function(it) }
    }

    /**
     * One buffer of DEFAULT_BUFFER_SIZE bytes is allocated per call, so every trace copied in one
     * request reuses it.
     */
    fun postBuffered(connection: HttpURLConnection, 
                     length: Long, function: (OutputStream, ByteArray) -> Unit) {
        post(connection, length) { output ->
            function(output, ByteArray(DEFAULT_BUFFER_SIZE))
        }
    }
}
