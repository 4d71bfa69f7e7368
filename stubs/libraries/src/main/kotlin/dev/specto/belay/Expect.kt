// Stand-in for dev.specto.belay, the maker's expectation library, which can't be had here: only the
// members the SDK calls, written from its calls.
package dev.specto.belay

/** Thrown inside an expectation block when an expectation fails; stops the block. */
open class ExpectationException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class FailedExpectationException(message: String?, cause: Throwable? = null) : ExpectationException(message, cause)

/** Receives every failed expectation; [Expect.onGlobalFail] holds the current one. */
abstract class GlobalExpectationHandler {
    abstract fun handleFail(exception: ExpectationException)
}

/**
 * What a failed `expect(handler) { … }` block does: [block] runs with the failure, then the block
 * evaluates to [value].
 */
open class BaseReturn<out T>(val value: T, private val block: ((ExpectationException) -> Unit)? = null) {
    open fun handleFail(exception: ExpectationException): Nothing {
        block?.invoke(exception)
        throw ReturnValue(value)
    }
}

/** Carries [BaseReturn.value] out of [BaseReturn.handleFail] to the `expect` call. */
class ReturnValue(val value: Any?) : RuntimeException(null, null, false, false)

/** `expect(Return) { … }` returns Unit on failure; `Return(x)` returns x; `Return { … }` runs a block. */
class Return<out T>(value: T, block: ((ExpectationException) -> Unit)? = null) : BaseReturn<T>(value, block) {
    @Suppress("UNCHECKED_CAST")
    constructor(block: (ExpectationException) -> Unit) : this(Unit as T, block)

    companion object : BaseReturn<Unit>(Unit)
}

/** A failure is reported and execution continues after the block. */
object Continue : BaseReturn<Unit>(Unit)

/** The receiver of an expectation block. */
object ExpectScope {
    fun fail(message: String): Nothing = throw FailedExpectationException(message)
}

fun ExpectScope.isTrue(value: Boolean, message: String = "Expected value to be true but was false.") {
    if (!value) fail(message)
}

fun ExpectScope.isFalse(value: Boolean, message: String = "Expected value to be false but was true.") {
    if (value) fail(message)
}

fun ExpectScope.isNull(value: Any?, message: String = "Expected value to be null but was non-null.") {
    if (value != null) fail(message)
}

fun <T : Any> ExpectScope.isNotNull(value: T?, message: String = "Expected value to be non-null but was null."): T =
    value ?: fail(message)

/**
 * The expectation entry point. A failure is always passed to [onGlobalFail] first; then the
 * handler of a block decides what the block evaluates to.
 */
open class Expect {
    var onGlobalFail: GlobalExpectationHandler = object : GlobalExpectationHandler() {
        override fun handleFail(exception: ExpectationException) {
            System.err.println("Expectation failed: ${exception.message}")
        }
    }

    @Suppress("UNCHECKED_CAST")
    inline operator fun <T> invoke(handler: BaseReturn<T>, block: ExpectScope.() -> T): T =
        try {
            ExpectScope.block()
        } catch (exception: ExpectationException) {
            onGlobalFail.handleFail(exception)
            try {
                handler.handleFail(exception)
            } catch (returnValue: ReturnValue) {
                returnValue.value as T
            }
        }

    operator fun invoke(condition: Boolean, message: String = "Expected condition to be true.", onFail: (() -> Unit)? = null) {
        if (!condition) {
            onGlobalFail.handleFail(FailedExpectationException(message))
            onFail?.invoke()
        }
    }

    fun fail(message: String, cause: Throwable? = null) {
        onGlobalFail.handleFail(FailedExpectationException(message, cause))
    }

    /** Reports the failure, then throws it, so it fits where a value of any type is expected. */
    @JvmName("failAndThrow")
    fun <T> fail(message: String, cause: Throwable? = null): T {
        val exception = FailedExpectationException(message, cause)
        onGlobalFail.handleFail(exception)
        throw exception
    }
}
