package dev.specto.android.core

/**
 * What the app asks of the SDK; see [Specto.init].
 */
class SpectoConfiguration @JvmOverloads constructor(
    /** Traces the app's startup until [Specto.markAppStartupComplete]. */
    val traceStartup: Boolean = true,
    /** Also traces the startups of an app whose process was already running. */
    val traceHotStartups: Boolean = false,
    /** Traces activity launches automatically. */
    val traceActivities: Boolean = true,
    /** Keeps the SDK off for a start that follows one whose initialization crashed. */
    val preventRepeatCrashes: Boolean = true,
    /** The URL groups that [SpectoInterceptor] logs network requests under. */
    val urlGroupsBuilder: (() -> SpectoUrlGroups)? = null,
    /** Keeps tracing off until a configuration from the server enables it. */
    val waitForRemoteConfiguration: Boolean = false,
)
