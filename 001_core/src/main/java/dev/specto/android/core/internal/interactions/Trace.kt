package dev.specto.android.core.internal.interactions

import java.util.concurrent.Future

/**
 * An interaction trace in progress, started at [referenceUptimeNs].
 */
internal class Trace(val interactionName: String, val referenceUptimeNs: Long) {
    var status = Status.ACTIVE

    var timeout: Future<*>? = null

    enum class Status {
        ACTIVE,

        /** Ran longer than the timeout and was written then; only its end is still awaited. */
        TIMED_OUT,
    }
}
