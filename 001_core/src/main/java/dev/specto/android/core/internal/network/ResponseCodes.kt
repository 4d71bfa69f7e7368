@file:JvmName("ResponseKt")

package dev.specto.android.core.internal.network

/**
 * All the success (non) error ranges, anything outside can be derived as error
 */
internal val SERVER_NON_ERROR_RANGE = 200 until 300

/**
 * A property which returns a set of response-codes where an issue can be retried.
 */
internal val CAN_RETRY_RESPONSE_CODES = setOf(408, 429, 502, 503, 504)
