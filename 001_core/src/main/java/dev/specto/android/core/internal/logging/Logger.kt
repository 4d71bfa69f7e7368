/*
 * Five severity levels, each logging one plain message string.
 */
package dev.specto.android.core.internal.logging

interface Logger {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
    fun critical(message: String)
}
