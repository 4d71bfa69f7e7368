/*
 * Turns an Android method trace file, a text section followed by a binary section, into an
 * AndroidTrace protobuf. fromTraceFile walks the text lines through a small state machine and
 * hands each line to parseOption, parseThread or parseMethod. A second byte stream over the same
 * file is advanced line by line, so it stands at the binary header when the text ends at "*end".
 * parseHeader then moves that stream to the first record, parseRecords decodes the records using
 * the clock taken from the options, and checkThreads and checkRecords validate and patch the
 * result. Any IllegalArgumentException along the way makes the parse return null.
 */
package dev.specto.android.core.internal.plugins

import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.proto.AndroidtraceGenerated
import dev.specto.proto.AndroidtraceGenerated.AndroidTrace
import dev.specto.proto.AndroidtraceGenerated.Method
import dev.specto.proto.AndroidtraceGenerated.Record
import dev.specto.proto.AndroidtraceGenerated.Record.MethodAction
import java.io.DataInput
import java.io.DataInputStream
import java.io.File

/**
 * An [AndroidTraceParser] can parse an Android Method Trace (or Android Trace file) and returns
 * a parsed [AndroidTrace] representation.
 */
internal object AndroidTraceParser {
    init {
        // Runs once when the object is first used and reports through expect if the class's
        // canonical name does not begin with the given prefix.
        expect(this::class.java.canonicalName?.startsWith("dev.specto.") == true)
    }

    @JvmField
    val EXPECTED_OPTION_KEYS = setOf("data-file-overflow", "clock")

    /**
     * Clears the two low bits of a record's method word, which hold the enter, exit or exception
     * action rather than the method id.
     */
    const val TRACE_METHOD_ID_MASK: Int = 0xFFFFFFFC.toInt()

    /**
     * The section of the text part being read.
     */
    private enum class ParsingMode {
        // OPTIONS has no star header of its own: it is entered only after the version line is
        // parsed, and it lasts until the next recognised section header.
        VERSION,
        OPTIONS,
        THREADS,
        METHODS,
    }

    /**
     * Parses the given [file] and returns an equivalent [AndroidTrace] representation.
     */
    fun fromTraceFile(startUsec: Int, file: File): AndroidTrace? {
        // Two independent streams are opened on the same file: the text reader for the header
        // lines and the byte stream for the binary part that follows.
        val reader = file.bufferedReader()
        val dataReader = DataInputStream(file.inputStream())

        return dataReader.use { dis ->
            val traceBuilder = AndroidTrace.newBuilder()
            var mode = ParsingMode.VERSION
            val options = mutableSetOf<String>()

            try {
                reader.use { bufferedReader ->
                    for (line in bufferedReader.lineSequence()) {
                        // Keeps the byte stream in step with the text reader, because the buffered
                        // reader reads ahead in chunks and cannot be used to find where the binary
                        // part starts; after "*end" has been consumed here, the byte stream sits
                        // at the binary header.
                        dis.readLine()
                        if (line.startsWith('*')) {
                            // "*end" leaves the loop, the three known headers switch mode, and any
                            // other star line, such as an options header, is skipped with the mode
                            // unchanged.
                            mode =
                                when (line) {
                                    "*end" -> break
                                    "*methods" -> {
                                        ParsingMode.METHODS
                                    }
                                    "*version" -> {
                                        ParsingMode.VERSION
                                    }
                                    "*threads" -> {
                                        ParsingMode.THREADS
                                    }
                                    else -> continue
                                }
                            continue
                        }

                        when (mode) {
                            ParsingMode.VERSION -> {
                                traceBuilder.version =
                                    try {
                                        line.toInt()
                                    } catch (e: NumberFormatException) {
                                        throw IllegalArgumentException(
                                            "Trace version could not be parsed: \"$line\"",
                                        )
                                    }
                                // We can only parse version 3
                                require(traceBuilder.version == 3)
                                // The line after the version is treated as an option line.
                                mode = ParsingMode.OPTIONS
                            }
                            ParsingMode.OPTIONS -> {
                                parseOption(traceBuilder, line, options)
                            }
                            ParsingMode.THREADS -> {
                                parseThread(traceBuilder, line)
                            }
                            ParsingMode.METHODS -> {
                                parseMethod(traceBuilder, line)
                            }
                        }
                    }
                }

                // The header must be read before the records, and parseRecords relies on the clock
                // already set by parseOption to know how many time fields each record has.
                parseHeader(traceBuilder, dis)
                parseRecords(traceBuilder, startUsec, dis)

                // Check to make sure that we parsed all required fields
                require(traceBuilder.version != 0)
                EXPECTED_OPTION_KEYS.forEach {
                    require(options.contains(it))
                }
                require(traceBuilder.clock != AndroidTrace.Clock.UNRECOGNIZED)
                // Runs before checkRecords, so the placeholder threads added there are not counted
                // when looking for the main and internal threads.
                checkThreads(traceBuilder)
                checkRecords(traceBuilder)
            } catch (e: IllegalArgumentException) {
                expect.fail("Could not parse trace", e)
                return@use null
            }

            traceBuilder.build()
        }
    }

    fun parseOption(
        traceBuilder: AndroidTrace.Builder,
        line: String,
        options: MutableSet<String>,
    ) {
        // Splits at the first '=', so "clock=dual" gives key "clock" and value "dual", and any
        // later '=' stays in the value.
        val delim = line.indexOf('=')
        require(delim != -1)
        require(delim < line.length)
        val key = line.substring(0, delim)
        val value = line.substring(delim + 1)

        require(key.isNotBlank())
        require(value.isNotBlank())

        // Unknown keys are recorded too, and if a key repeats, the last value written to the
        // builder wins.
        options.add(key)

        when (key) {
            "data-file-overflow" -> {
                // toBoolean gives true only for "true" in any letter case; any other non-blank
                // value gives false.
                traceBuilder.dataFileOverflow = value.toBoolean()
            }
            "clock" -> {
                traceBuilder.clock =
                    when (value) {
                        "wall" -> {
                            AndroidTrace.Clock.WALL
                        }
                        "dual" -> {
                            AndroidTrace.Clock.DUAL
                        }
                        "thread-cpu" -> {
                            AndroidTrace.Clock.THREAD_CPU
                        }
                        else -> {
                            throw IllegalArgumentException("Unknown clock string")
                        }
                    }
            }
            else -> {
                // This is just an unrecognized option
            }
        }
    }

    fun parseThread(
        traceBuilder: AndroidTrace.Builder,
        line: String,
    ) {
        // A thread line is "<id><tab><name>"; everything after the first tab, tabs included, is
        // the name, so "12\tmain" gives id 12 marked as main.
        val firstTab = line.indexOf('\t')
        require(firstTab != -1)

        val idStr = line.substring(0, firstTab)
        val id =
            try {
                idStr.toInt()
            } catch (e: NumberFormatException) {
                throw IllegalArgumentException("Thread id could not be parsed: \"$idStr\"")
            }

        require(line.length > firstTab + 1)
        val name = line.substring(firstTab + 1)
        require(name.isNotBlank())

        val isInternal = name.startsWith("dev.specto-")
        val isMain = name == "main"

        // A thread named exactly "main" cannot start with the internal prefix, so this check only
        // restates what the two flags above already guarantee.
        require(!(isInternal && isMain))

        traceBuilder.addThreads(
            AndroidtraceGenerated.Thread.newBuilder()
                .setId(id)
                .setName(name)
                .setIsInternal(isInternal)
                .setIsMain(isMain),
        )
    }

    fun parseMethod(
        traceBuilder: AndroidTrace.Builder,
        line: String,
    ) {
        // Method lines hold id, class, name and signature, then an optional source file and an
        // optional declaration line, all separated by tabs.
        val pieces = line.split('\t')
        require(pieces.size >= 4)

        val methodIdStr = pieces[0].removePrefix("0x")
        val methodId =
            try {
                // Parsing as unsigned lets ids with the top bit set fit: "0x80000004" becomes
                // 2147483652u and then the Int -2147483644, the same bits that parseRecords reads
                // from a record.
                methodIdStr.toUInt(16).toInt()
            } catch (e: NumberFormatException) {
                throw IllegalArgumentException("Method id could not be parsed: \"$methodIdStr\"")
            }
        val fullClassName = pieces[1]
        require(fullClassName.isNotBlank())
        val methodName = pieces[2]
        require(methodName.isNotBlank())
        val signature = pieces[3]
        require(signature.isNotBlank())

        val sourceName = if (pieces.size < 5 || pieces[4].isBlank()) null else pieces[4]
        // The line number is used only when there are exactly six fields; with seven or more it is
        // dropped, and a missing line is stored as 0.
        val declarationLineStr = if (pieces.size != 6) null else pieces[5]
        val declarationLineNumber =
            if (declarationLineStr == null) {
                null
            } else {
                try {
                    declarationLineStr.toInt()
                } catch (e: NumberFormatException) {
                    throw IllegalArgumentException(
                        "Method declaration line could not be parsed: \"$declarationLineStr\"",
                    )
                }
            }

        // A method declaration line cannot be negative
        if (declarationLineNumber != null) {
            require(declarationLineNumber >= 0)
        }

        val isInternal =
            fullClassName.startsWith(
                "dev.specto.",
            )

        val isNameUnknown = false

        traceBuilder.addMethods(
            Method.newBuilder()
                .setId(methodId)
                .setClassName(fullClassName)
                .setName(methodName)
                .setSignature(signature)
                .apply {
                    if (sourceName != null) {
                        setSource(sourceName)
                    }
                }
                .setDeclarationLine(declarationLineNumber ?: 0)
                .setIsInternal(isInternal)
                .setIsNameUnknown(isNameUnknown),
        )
    }

    fun parseHeader(
        traceBuilder: AndroidTrace.Builder,
        dis: DataInput,
    ) {
        val magicNumber = 0x534C4F57
        // The magic number is compared as read by the big-endian readInt, while every later field
        // is little-endian and so is byte-reversed.
        require(dis.readInt() == magicNumber)

        val versionNumber = java.lang.Short.reverseBytes(dis.readShort()).toInt()
        require(versionNumber == 3)

        // The header has used 18 bytes by the final skip, and that skip is raw offset minus 18;
        // for example, a raw offset of 32 gives offsetToData 24, bytesToSkip 16 and a skip of 14,
        // which leaves the stream at byte 32.
        val offsetToData = java.lang.Short.reverseBytes(dis.readShort()).toInt() - 8
        val startDateTimeMillis = java.lang.Long.reverseBytes(dis.readLong())
        val lengthOfRecord = java.lang.Short.reverseBytes(dis.readShort()).toInt()
        val bytesToSkip = offsetToData - 8

        // Just double check that the length of every record is 14 per documentation
        if (lengthOfRecord != 14) {
            throw IllegalArgumentException(
                "Expected the record size to be 14b but was $lengthOfRecord" + "b",
            )
        }

        dis.skipBytes(bytesToSkip - 2)
    }

    fun parseRecords(
        traceBuilder: AndroidTrace.Builder,
        startUsec: Int,
        dis: DataInputStream,
    ) {
        while (true) {
            // The loop ends quietly once fewer than 14 bytes remain, so a trailing partial record
            // is ignored rather than rejected.
            if (dis.available() < 14) {
                return
            }
            val threadId = java.lang.Short.reverseBytes(dis.readShort())
            val traceMethodBits = Integer.reverseBytes(dis.readInt())
            // For example, bits 0x00001235 give method id 0x00001234 and action bits 01, which is
            // EXIT.
            val methodId = traceMethodBits and TRACE_METHOD_ID_MASK
            val methodAction =
                when (val actionBits = traceMethodBits and 0x03) {
                    0b00 -> MethodAction.ENTER
                    0b01 -> MethodAction.EXIT
                    0b10 -> MethodAction.EXCEPTION
                    else -> throw IllegalArgumentException("Unknown method action bits: $actionBits")
                }

            val record = Record.newBuilder()
                .setThreadId(threadId.toInt())
                .setMethodId(methodId)
                .setMethodAction(methodAction)

            // When both clocks are present, thread time comes before wall time, so a DUAL record
            // uses both time fields and the other clocks use only one; each time is shifted by
            // startUsec.
            if (traceBuilder.clock == AndroidTrace.Clock.DUAL ||
                traceBuilder.clock == AndroidTrace.Clock.THREAD_CPU
            ) {
                val threadTimeUsec = Integer.reverseBytes(dis.readInt())
                require(threadTimeUsec >= 0)
                record.timeDeltaSinceStartUsec = startUsec + threadTimeUsec
            }

            if (traceBuilder.clock == AndroidTrace.Clock.DUAL ||
                traceBuilder.clock == AndroidTrace.Clock.WALL
            ) {
                val wallTimeUsec = Integer.reverseBytes(dis.readInt())
                require(wallTimeUsec >= 0)
                record.wallTimeSinceStartUsec = startUsec + wallTimeUsec
            }

            traceBuilder.addRecords(record)
        }
    }

    /**
     * Checks to make sure that we have at least one thread and that only one thread is marked as
     * the main thread
     */
    fun checkThreads(traceBuilder: AndroidTrace.Builder) {
        require(traceBuilder.threadsCount > 0)
        val mainThreads = traceBuilder.threadsList.filter { it.isMain }
        // Exactly one thread may be named "main", so a trace with none or with two is rejected.
        require(mainThreads.count() == 1)

        // Make sure that we have both a userland (non-internal) thread and internal thread
        require(traceBuilder.threadsList.any { !it.isInternal })
        require(traceBuilder.threadsList.any { it.isInternal })
    }

    /**
     * Checks every record and inserts a dummy thread or method if the records contain a
     * reference to a thread or method that does not exist
     */
    fun checkRecords(traceBuilder: AndroidTrace.Builder) {
        // These sets track the ids already known, so each missing id gets only one placeholder
        // even if many records refer to it.
        val threadIds = traceBuilder.threadsList.map { it.id }.toMutableSet()
        val methods = traceBuilder.methodsList.map { it.id }.toMutableSet()

        // Adding threads and methods while looping over the records is allowed because they are
        // separate lists in the builder.
        traceBuilder.recordsList.forEach {
            if (!threadIds.contains(it.threadId)) {
                // Placeholder threads set only an id and a name, so their main and internal flags
                // keep their default values.
                traceBuilder.addThreads(
                    AndroidtraceGenerated.Thread.newBuilder()
                        .setId(it.threadId)
                        .setName("Unknown"),
                )
                threadIds.add(it.threadId)
            }

            if (!methods.contains(it.methodId)) {
                traceBuilder.addMethods(
                    Method.newBuilder()
                        .setId(it.methodId)
                        .setName("Unknown")
                        .setClassName("Unknown")
                        .setSignature("Unknown")
                        .setSource("Unknown")
                        .setDeclarationLine(0)
                        .setIsNameUnknown(true),
                )
                methods.add(it.methodId)
            }
        }
    }
}
