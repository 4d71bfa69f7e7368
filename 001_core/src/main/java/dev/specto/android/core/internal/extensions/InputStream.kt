package dev.specto.android.core.internal.extensions

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies the rest of this stream into [out] through [buffer].
 */
fun InputStream.writeTo(out: OutputStream, buffer: ByteArray) {
    while (true) {
        val count = read(buffer)
        if (count == -1) {
            return
        }
        out.write(buffer, 0, count)
    }
}
