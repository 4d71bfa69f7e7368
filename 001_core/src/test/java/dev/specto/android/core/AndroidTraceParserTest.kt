/*
 * Builds method trace files by hand, a text part followed by a little-endian binary part, and
 * checks what AndroidTraceParser.fromTraceFile makes of them. Failed expectations are collected in
 * failures through a replaced global handler, so each test can assert both the parsed result and
 * which failures were raised.
 */
package dev.specto.android.core

import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.plugins.AndroidTraceParser
import dev.specto.belay.ExpectationException
import dev.specto.belay.GlobalExpectationHandler
import dev.specto.proto.AndroidtraceGenerated.AndroidTrace
import dev.specto.proto.AndroidtraceGenerated.Record.MethodAction
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidTraceParserTest {
    private val failures = mutableListOf<String?>()

    @Before
    fun recordFailures() {
        // Set before each test, so failures holds only what that test's parsing reported.
        expect.onGlobalFail = object : GlobalExpectationHandler() {
            override fun handleFail(exception: ExpectationException) {
                failures += exception.message
            }
        }
    }

    /**
     * The low bits of each method id carry the action: 0x10 or 1 is method 16 exiting, and 0x20 or
     * 2 is method 32 throwing. Thread 4 and method 0x30 appear in no list, so the parser adds them
     * as Unknown entries.
     */
    @Test
    fun aMethodTraceIsParsedWithUnknownThreadsAndMethodsFilledIn() {
        // Records: thread, method id | action, thread time, wall time.
        val trace = parse(
            text(),
            intArrayOf(1, 0x10, 5, 7),
            intArrayOf(1, 0x10 or 1, 9, 12),
            intArrayOf(3, 0x20 or 2, 1, 2),
            intArrayOf(4, 0x30, 3, 4),
        )!!

        assertEquals(listOf(3, AndroidTrace.Clock.DUAL, false), listOf(trace.version, trace.clock, trace.dataFileOverflow))
        assertEquals(
            listOf("1 main true false", "3 dev.specto-tracing false true", "4 Unknown false false"),
            trace.threadsList.map { "${it.id} ${it.name} ${it.isMain} ${it.isInternal}" },
        )
        // Method 32 has no source or line in the text, so these come out as an empty string and 0;
        // the dev.specto class and the dev.specto-tracing thread are the ones marked internal.
        assertEquals(
            listOf(
                "16 com.example.App onCreate ()V App.kt 12 false false",
                "32 dev.specto.Internal run ()V  0 true false",
                "48 Unknown Unknown Unknown Unknown 0 false true",
            ),
            trace.methodsList.map {
                "${it.id} ${it.className} ${it.name} ${it.signature} ${it.source} ${it.declarationLine} ${it.isInternal} ${it.isNameUnknown}"
            },
        )
        // Both times are shifted by the 1000 passed to fromTraceFile: thread time 5 becomes 1005
        // and wall time 7 becomes 1007.
        assertEquals(
            listOf(
                listOf(1, 0x10, MethodAction.ENTER, 1005, 1007),
                listOf(1, 0x10, MethodAction.EXIT, 1009, 1012),
                listOf(3, 0x20, MethodAction.EXCEPTION, 1001, 1002),
                listOf(4, 0x30, MethodAction.ENTER, 1003, 1004),
            ),
            trace.recordsList.map { listOf(it.threadId, it.methodId, it.methodAction, it.timeDeltaSinceStartUsec, it.wallTimeSinceStartUsec) },
        )
        assertEquals(emptyList<String?>(), failures)
    }

    @Test
    fun aMalformedMethodTraceIsRefusedAndReported() {
        val record = intArrayOf(1, 0x10, 5, 7)
        assertNull(parse(text(version = 2), record))
        assertNull(parse(text(clock = null), record))
        assertNull(parse(text(clock = "cpu"), record))
        assertNull(parse(text(threads = "1\tmain\n"), record))
        assertNull(parse(text(), record, magic = "WOLS"))
        assertNull(parse(text(clock = "wall"), intArrayOf(1, 0x10, 7), recordSize = 10))
        // Each of the six refusals reports exactly one failure, all with the same message.
        assertEquals(List(6) { "Could not parse trace" }, failures)
    }

    /**
     * The text part of a method trace, up to "*end".
     */
    private fun text(version: Int = 3, clock: String? = "dual", threads: String = "1\tmain\n3\tdev.specto-tracing\n") =
        "*version\n$version\ndata-file-overflow=false\n" + clock?.let { "clock=$it\n" }.orEmpty() +
            "*threads\n$threads" +
            "*methods\n0x10\tcom.example.App\tonCreate\t()V\tApp.kt\t12\n0x20\tdev.specto.Internal\trun\t()V\n*end\n"

    /**
     * Parses [text] followed by the binary part: the header (data at offset 32) and [records],
     * little-endian as the runtime writes them.
     */
    private fun parse(text: String, vararg records: IntArray, magic: String = "SLOW", recordSize: Int = 14): AndroidTrace? {
        // The header fields in order are the 4-byte magic, version 3, data offset 32, an 8-byte
        // value and the record size, 18 bytes in all; the rest up to offset 32 stays zero.
        val binary = ByteBuffer.allocate(32 + records.size * recordSize).order(ByteOrder.LITTLE_ENDIAN)
            .put(magic.toByteArray()).putShort(3).putShort(32).putLong(1_700_000_000_000L).putShort(recordSize.toShort())
        binary.position(32)
        for (record in records) {
            // A record is a 2-byte thread id followed by 4-byte ints, so four values take 2 + 4 +
            // 4 + 4 = 14 bytes and three take 10, matching the recordSize each case passes.
            binary.putShort(record[0].toShort())
            record.drop(1).forEach { binary.putInt(it) }
        }
        val file = File.createTempFile("method", ".trace").apply { deleteOnExit() }
        file.writeBytes(text.toByteArray() + binary.array())
        // The 1000 here is the offset that the expected record times in the first test add.
        return AndroidTraceParser.fromTraceFile(1000, file)
    }
}
