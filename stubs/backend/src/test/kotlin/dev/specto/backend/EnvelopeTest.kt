// Tests of the backend stand-in's own logic: the envelope split and the token rule.
package dev.specto.backend

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EnvelopeTest {

    @Test
    fun splitsItemsByTheirHeaderLengths() {
        // Payloads holding newlines and brace lines, as binary protobuf traces may.
        val first = byteArrayOf(0x0a, 0x03, '\n'.code.toByte(), '{'.code.toByte(), 0x00)
        val second = "x\n{\"type\":\"fake\",\"length\":1}\n".toByteArray()
        val body = ByteArrayOutputStream().apply {
            write("{\"event_id\":\"0123456789abcdef0123456789abcdef\"}\n".toByteArray())
            for ((type, payload) in listOf("profiling_session" to first, "profiling_trace" to second)) {
                write("{\"User-Agent\":\"app/1/1.0\",\"type\":\"$type\",\"length\":${payload.size}}\n".toByteArray())
                write(payload)
                write('\n'.code)
            }
        }.toByteArray()

        val envelope = parseEnvelope(body)

        assertEquals("0123456789abcdef0123456789abcdef", envelope.header.getString("event_id"))
        assertEquals(listOf("profiling_session", "profiling_trace"), envelope.items.map { it.type })
        assertArrayEquals(first, envelope.items[0].payload)
        assertArrayEquals(second, envelope.items[1].payload)
    }

    @Test
    fun tokensAreValidForOneHourAfterIssue() {
        var nowMs = 1_000L
        val tokens = Tokens(nowMs = { nowMs })
        val token = tokens.issue()

        nowMs += 3_600_000 - 1
        assertTrue(tokens.isValid(token))
        assertFalse(tokens.isValid("unknown"))
        assertFalse(tokens.isValid(null))
        nowMs += 1
        assertFalse(tokens.isValid(token))
    }
}
