package dev.specto.android.core

/**
 * Thrown when the SDK is used in a way it can't work with, such as a missing API key.
 */
class SpectoException(message: String) : RuntimeException(message)
