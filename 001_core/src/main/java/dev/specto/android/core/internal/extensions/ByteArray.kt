/*
 * Turns each byte into two lowercase hex digits, so byte -1 gives "ff".
 */
package dev.specto.android.core.internal.extensions

fun ByteArray.toHexString(): String =
    joinToString("") { "%02x".format(it) }
