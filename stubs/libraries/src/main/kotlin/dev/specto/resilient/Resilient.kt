// Stand-in for dev.specto.resilient, the maker's error-reporting library, which can't be had here:
// only the members the SDK calls, written from its calls.
package dev.specto.resilient

/** Whether a reported error is thrown or only reported. */
enum class Level {
    DEBUG,
    RELEASE;

    fun shouldThrow(): Boolean = this == DEBUG

    fun throwException(message: String, cause: Throwable? = null): Nothing = throw ResilientException(this, message, cause)
}

class ResilientException(val level: Level, message: String, cause: Throwable? = null) : RuntimeException(message, cause)

object Resilient {
    @JvmStatic
    var defaultLevel: Level = Level.RELEASE

    /** Receives every reported error that was not thrown. */
    @JvmStatic
    var onErrorHandle: ((Level, String) -> Unit)? = null
}

/** Logs a handled error. */
fun debug(message: String, throwable: Throwable? = null) {
    System.err.println("$message${throwable?.let { ": $it" }.orEmpty()}")
}

/** Reports an unexpected error: thrown at a throwing level, else handed to [Resilient.onErrorHandle]. */
fun expectFail(message: String, throwable: Throwable? = null) {
    val level = Resilient.defaultLevel
    if (level.shouldThrow()) {
        level.throwException(message, throwable)
    }
    debug(message, throwable)
    Resilient.onErrorHandle?.invoke(level, message)
}
