// Part of the backend stand-in: the real config, diagnostics and upload servers can't be had here.
// What the server checks and splits: bearer tokens and the envelopes HttpFetcher writes.
package dev.specto.backend

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Tokens handed out by `POST /authenticate`, each remembered with its issue time; a token is
 * valid for [lifetimeMs] after it was issued. [nowMs] is a monotonic clock in milliseconds.
 */
class Tokens(
    private val lifetimeMs: Long = 3_600_000,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val issuedAtMs = ConcurrentHashMap<String, Long>()
    private val random = SecureRandom()

    fun issue(): String {
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        issuedAtMs[token] = nowMs()
        return token
    }

    /** True for a token that was issued here less than [lifetimeMs] ago. */
    fun isValid(token: String?): Boolean {
        val issuedAt = token?.let { issuedAtMs[it] } ?: return false
        if (nowMs() - issuedAt >= lifetimeMs) {
            issuedAtMs.remove(token)
            return false
        }
        return true
    }
}

/** One envelope item: its header line and exactly `length` bytes of payload. */
class EnvelopeItem(val header: JSONObject, val payload: ByteArray) {
    val type: String get() = header.optString("type")
}

class Envelope(val header: JSONObject, val items: List<EnvelopeItem>)

/**
 * Splits an envelope: a JSON header line, then for each item a JSON header line with `type` and
 * `length`, `length` bytes of payload and a `\n`. Throws [IllegalArgumentException] when the body
 * does not have that shape.
 */
fun parseEnvelope(body: ByteArray): Envelope {
    var position = 0

    fun readLine(): JSONObject {
        var end = position
        while (end < body.size && body[end] != '\n'.code.toByte()) end++
        require(end < body.size) { "header line at byte $position has no end" }
        val line = String(body, position, end - position, Charsets.UTF_8)
        position = end + 1
        return JSONObject(line)
    }

    val header = readLine()
    val items = mutableListOf<EnvelopeItem>()
    while (position < body.size) {
        val itemHeader = readLine()
        val length = itemHeader.getInt("length")
        require(length >= 0 && position + length <= body.size) {
            "item ${items.size} declares $length bytes, ${body.size - position} are left"
        }
        val payload = body.copyOfRange(position, position + length)
        position += length
        if (position < body.size) {
            require(body[position] == '\n'.code.toByte()) { "item ${items.size} is not followed by a newline" }
            position++
        }
        items += EnvelopeItem(itemHeader, payload)
    }
    return Envelope(header, items)
}
