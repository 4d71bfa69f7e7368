/*
 * Declares an empty interface with no members, which ProcessStartup implements.
 */
package dev.specto.android.core.internal

interface Startup
