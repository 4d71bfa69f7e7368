/*
 * Parses hex back into bytes, two characters per byte, so "ff" becomes -1 after toByte.
 */
package dev.specto.android.core.internal.extensions

fun CharSequence.fromHexString(): ByteArray =
    ByteArray(length / 2) {
        this.subSequence(2 * it, 2 * it + 2).toString().toInt(16).toByte()
    }
