/*
 * Maps each environment to the string id stored in manifest meta-data.
 */
package dev.specto.android.core.internal

internal enum class Environment(val id: String) {
	PRODUCTION("production"),
	DEVELOPMENT("development")
}
