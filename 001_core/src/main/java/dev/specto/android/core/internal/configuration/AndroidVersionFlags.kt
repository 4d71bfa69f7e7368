/*
 * Holds one API-level check, evaluated once: true when SDK_INT is at least 23.
 */
package dev.specto.android.core.internal.configuration

import android.os.Build.VERSION.SDK_INT

internal object AndroidVersionFlags {
  @JvmField
  val isMethodTracingSamplingStable: Boolean = SDK_INT >= 23
}
