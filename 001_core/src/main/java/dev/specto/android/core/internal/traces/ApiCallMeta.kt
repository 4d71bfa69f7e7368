/*
 * Records a nanosecond timestamp and a thread id, compared and hashed by value.
 */
package dev.specto.android.core.internal.traces

internal data class ApiCallMeta(val timestampNs: Long, val threadId: Long)
