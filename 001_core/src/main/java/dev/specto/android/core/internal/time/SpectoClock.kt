/*
 * Declares an internal class with no members, constructor parameters or behavior.
 */
package dev.specto.android.core.internal.time

internal class SpectoClock
