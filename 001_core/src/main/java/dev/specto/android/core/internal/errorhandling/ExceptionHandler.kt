/*
 * Coroutine exception handler type used by the SDK's error handling.
 */
package dev.specto.android.core.internal.errorhandling

import kotlinx.coroutines.CoroutineExceptionHandler

internal interface ExceptionHandler : CoroutineExceptionHandler
