// Stand-in for the backend servers the SDK talks to (config, diagnostics, upload and the envelope
// ingest named by the DSN), which can't be had here. One HTTP server on 127.0.0.1 serves the
// endpoints SpectoService calls, and prints what it receives.
package dev.specto.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.specto.proto.ConfigurationGenerated.AndroidFramesConfiguration
import dev.specto.proto.ConfigurationGenerated.AndroidTraceConfiguration
import dev.specto.proto.ConfigurationGenerated.AnrConfiguration
import dev.specto.proto.ConfigurationGenerated.BacktraceConfiguration
import dev.specto.proto.ConfigurationGenerated.CpuConfiguration
import dev.specto.proto.ConfigurationGenerated.MemoryFootprintConfiguration
import dev.specto.proto.ConfigurationGenerated.MemoryPressureConfiguration
import dev.specto.proto.ConfigurationGenerated.NetworkConfiguration
import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import dev.specto.proto.ConfigurationGenerated.TraceUploadConfiguration
import dev.specto.proto.EntryGenerated.Entry
import dev.specto.proto.GlobalGenerated.GlobalConfiguration
import dev.specto.proto.PersistenceGenerated.PersistenceConfiguration
import dev.specto.proto.TraceGenerated.Annotation
import dev.specto.proto.TraceGenerated.Trace
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream

private const val USAGE = "options: --api-key KEY --dsn-key KEY [--project 1] [--port 8787] [--storage DIR] " +
    "[--enable anr,cpu,memory_pressure,memory_footprint,android_frames,network,android_trace,backtrace] " +
    "[--sampling-hz 10]"

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { pair ->
        require(pair.size == 2 && pair[0].startsWith("--")) { USAGE }
        pair[0].removePrefix("--") to pair[1]
    }
    val server = Backend(
        apiKey = requireNotNull(options["api-key"]) { USAGE },
        dsnKey = requireNotNull(options["dsn-key"]) { USAGE },
        project = options["project"] ?: "1",
        storage = options["storage"]?.let(::File) ?: Files.createTempDirectory("backend-stand-in").toFile(),
        configuration = buildConfiguration(
            options["enable"]?.split(',')?.filter { it.isNotBlank() }.orEmpty(),
            options["sampling-hz"]?.toInt() ?: 10,
        ),
    ).start(options["port"]?.toInt() ?: 8787)
    println("Backend stand-in listening on http://127.0.0.1:${server.address.port}")
}

/**
 * The configuration `GET /config` serves: enabled, the named plugins of the trace configuration
 * enabled at [samplingHz], uploads in foreground and background in batches of 10, and the SDK's
 * own default persistence limits.
 */
fun buildConfiguration(enable: List<String>, samplingHz: Int): GlobalConfiguration {
    val trace = TraceConfiguration.newBuilder()
    for (name in enable) {
        when (name) {
            "anr" -> trace.setAnr(AnrConfiguration.newBuilder().setEnabled(true).setSamplingRateHz(samplingHz))
            "cpu" -> trace.setCpu(CpuConfiguration.newBuilder().setEnabled(true).setSamplingRateHz(samplingHz))
            "memory_pressure" -> trace.setMemoryPressure(MemoryPressureConfiguration.newBuilder().setEnabled(true))
            "memory_footprint" -> trace.setMemoryFootprint(
                MemoryFootprintConfiguration.newBuilder().setEnabled(true).setSamplingRateHz(samplingHz)
            )
            "android_frames" -> trace.setAndroidFrames(
                AndroidFramesConfiguration.newBuilder().setEnabled(true).setAggregationRateHz(samplingHz)
            )
            "network" -> trace.setNetwork(NetworkConfiguration.newBuilder().setEnabled(true))
            "android_trace" -> trace.setAndroidTrace(
                AndroidTraceConfiguration.newBuilder().setEnabled(true).setSamplingRateHz(samplingHz)
            )
            "backtrace" -> trace.setBacktrace(BacktraceConfiguration.newBuilder().setSamplingRateHz(samplingHz))
            else -> throw IllegalArgumentException("unknown plugin '$name'; $USAGE")
        }
    }
    return GlobalConfiguration.newBuilder()
        .setEnabled(true)
        .setTraceUpload(
            TraceUploadConfiguration.newBuilder()
                .setForegroundTraceUploadEnabled(true)
                .setBackgroundTraceUploadEnabled(true)
                .setMaxBatchSize(10)
        )
        .setPersistence(
            PersistenceConfiguration.newBuilder()
                .setMaxCacheAgeMs(86400000)
                .setMaxCacheCount(25)
                .setMinDiskSpaceBytes(500000000L)
        )
        .setTrace(trace)
        .build()
}

/** The server: keys it accepts, where it stores uploads, and the configuration it serves. */
class Backend(
    private val apiKey: String,
    private val dsnKey: String,
    private val project: String,
    private val storage: File,
    private val configuration: GlobalConfiguration,
) {
    private val tokens = Tokens()
    private val uploads = AtomicInteger()

    fun start(port: Int): HttpServer {
        storage.mkdirs()
        println("Storing uploads in ${storage.absolutePath}")
        println("Configuration served:\n$configuration")
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/authenticate") { handle(it, "POST", ::authenticate) }
        server.createContext("/config") { handle(it, "GET", ::config) }
        server.createContext("/log") { handle(it, "POST", ::log) }
        server.createContext("/api/") { handle(it, "POST", ::envelope) }
        server.createContext("/envelope") { handle(it, "POST", ::envelope) }
        server.start()
        return server
    }

    private class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json")

    private fun text(status: Int, message: String) = Reply(status, message.toByteArray(), "text/plain")

    /**
     * Runs [handler] for [method] requests and answers; prints one line for the request, then the
     * lines the handler added to its notes.
     */
    private fun handle(exchange: HttpExchange, method: String, handler: (HttpExchange, MutableList<String>) -> Reply) {
        val notes = mutableListOf<String>()
        val reply = try {
            if (exchange.requestMethod == method) handler(exchange, notes) else text(405, "use $method")
        } catch (e: Exception) {
            notes += e.toString()
            text(400, e.toString())
        }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
        println("${exchange.requestMethod} ${exchange.requestURI} -> ${reply.status}")
        notes.forEach { println("  $it") }
    }

    private fun authenticate(exchange: HttpExchange, notes: MutableList<String>): Reply {
        val form = parseQuery(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
        if (form["key"] != apiKey) return text(403, "unknown API key")
        return Reply(200, "{\"token\":\"${tokens.issue()}\"}".toByteArray())
    }

    private fun isAuthorized(exchange: HttpExchange): Boolean =
        tokens.isValid(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))

    private fun config(exchange: HttpExchange, notes: MutableList<String>): Reply {
        if (!isAuthorized(exchange)) return text(401, "missing, unknown or expired token")
        val bytes = configuration.toByteArray()
        notes += "served configuration, ${bytes.size} bytes, for ${exchange.requestURI.query}"
        return Reply(200, bytes, "application/octet-stream")
    }

    private fun log(exchange: HttpExchange, notes: MutableList<String>): Reply {
        if (!isAuthorized(exchange)) return text(401, "missing, unknown or expired token")
        val file = File(storage, "log-${System.currentTimeMillis()}-${uploads.incrementAndGet()}.lz4")
        exchange.requestBody.use { input -> file.outputStream().use { input.copyTo(it) } }
        notes += "stored ${file.absolutePath} (${file.length()} bytes)"
        try {
            FramedLZ4CompressorInputStream(file.inputStream()).bufferedReader().useLines { lines ->
                lines.take(10).forEach { notes += "| $it" }
            }
        } catch (e: Exception) {
            notes += "not an LZ4 frame: $e"
        }
        return Reply(200, ByteArray(0))
    }

    /**
     * `/api/<project>/envelope/` is the DSN's form; `/envelope/` is where the SDK posts when its
     * upload endpoint override is set (the override then wins over the DSN), without a project.
     */
    private fun envelope(exchange: HttpExchange, notes: MutableList<String>): Reply {
        val match = Regex("(/api/([^/]+))?/envelope/?").matchEntire(exchange.requestURI.path)
            ?: return text(404, "not an envelope endpoint")
        val sentryKey = parseQuery(exchange.requestURI.rawQuery ?: "")["sentry_key"]
        val projectMatches = match.groupValues[1].isEmpty() || match.groupValues[2] == project
        if (!projectMatches || sentryKey != dsnKey) return text(403, "unknown project or key")

        // parseEnvelope needs a length in every item header. Sentry's envelope format lets an item
        // leave it out, with the payload running to the next newline. Here such a body fails in
        // getInt, and handle answers 400.
        val envelope = parseEnvelope(exchange.requestBody.readBytes())
        val folder = File(storage, "envelope-${System.currentTimeMillis()}-${uploads.incrementAndGet()}")
        folder.mkdirs()
        notes += "envelope ${envelope.header}, ${envelope.items.size} items in ${folder.absolutePath}"
        for ((index, item) in envelope.items.withIndex()) {
            val file = File(folder, "item-$index-${item.type.filter { it.isLetterOrDigit() || it == '_' }}.bin")
            file.writeBytes(item.payload)
            notes += "item $index: type=${item.type} length=${item.header.getInt("length")} -> ${file.name}"
            if (item.type == "profiling_trace") notes += describeTrace(Trace.parseFrom(item.payload))
        }
        return Reply(200, "{}".toByteArray())
    }
}

private fun parseQuery(query: String): Map<String, String> =
    query.split('&').filter { it.isNotEmpty() }.associate {
        val key = it.substringBefore('=')
        val value = it.substringAfter('=', "")
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

private fun annotationText(annotation: Annotation) =
    "${annotation.key}=${annotation.value} at ${annotation.timestampNs} (thread ${annotation.threadId})"

/** The parts of an interaction trace that show what the SDK recorded, one line each. */
fun describeTrace(trace: Trace): List<String> {
    val lines = mutableListOf<String>()
    lines += "  trace '${trace.interactionName}' start=${trace.startTimestampNs} end=${trace.endTimestampNs} " +
        "timed_out=${trace.timedOut}"
    trace.annotationsList.forEach { lines += "    annotation ${annotationText(it)}" }
    for (span in trace.spansList) {
        lines += "    span #${span.id} '${span.name}' start=${span.startTimestampNs} end=${span.endTimestampNs}"
        span.annotationsList.forEach { lines += "      annotation ${annotationText(it)}" }
    }
    for (entry in trace.entriesList) {
        val detail = when (entry.type) {
            Entry.Type.NETWORK_REQUEST -> entry.networkRequest.let {
                "description='${it.description}' status=${it.statusCode} url='${it.url}'"
            }
            Entry.Type.CPU_INFO -> entry.cpuInfo.let {
                "user=${it.userTimeNs}ns system=${it.systemTimeNs}ns usage=${it.usagePercent}%"
            }
            Entry.Type.MEMORY_PRESSURE -> "level=${entry.memoryPressureLevel}"
            Entry.Type.ANDROID_AUTOMATIC_TRACE -> entry.androidAutomaticActivityMetrics.let { metrics ->
                "activity ${metrics.activityStartElapsedRealtimeNs}..${metrics.activityEndElapsedRealtimeNs} events " +
                    metrics.startupEventsList.joinToString { "${it.type} ${it.activityName} at ${it.timestampNs}" }
            }
            else -> ""
        }
        lines += "    entry ${entry.type} at +${entry.elapsedRelativeToStartDateNs}ns tid=${entry.tid} $detail"
    }
    return lines
}
