package dev.specto.android.testing.shared

/**
 * Settings for the SDK's own tests and tools: each non-null override wins over the public
 * configuration, and the endpoint overrides point the SDK at another server.
 */
class InternalLocalConfiguration @JvmOverloads constructor(
    val debug: Boolean = false,
    val configEndpointOverride: String? = null,
    val diagnosticsEndpointOverride: String? = null,
    val uploadEndpointOverride: String? = null,
    val enableIdlingResources: Boolean = false,
    val traceStartupOverride: Boolean? = null,
    val traceHotStartupsOverride: Boolean? = null,
    val traceActivitiesOverride: Boolean? = null,
    val preventRepeatCrashesOverride: Boolean? = null,
    val urlGroupPrefix: String? = null,
)
