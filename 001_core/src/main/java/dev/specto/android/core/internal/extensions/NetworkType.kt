/*
 * Turns a network type into WorkManager constraints requiring it.
 */
package dev.specto.android.core.internal.extensions

import androidx.work.Constraints
import androidx.work.NetworkType

fun NetworkType.toConstraints(): Constraints = Constraints.Builder().setRequiredNetworkType(this).build()
