/*
 * Combines the public SDK configuration with the internal one into fixed values computed once at
 * construction. For the tracing and crash flags, a non-null internal override wins; otherwise the
 * public value is used. Endpoint overrides, debug, idling resources and the URL group prefix come
 * only from the internal side. The URL group builder and the remote-wait flag come only from the
 * public side.
 */
package dev.specto.android.core.internal.configuration

import dev.specto.android.core.SpectoConfiguration
import dev.specto.android.core.SpectoUrlGroups
import dev.specto.android.testing.shared.InternalLocalConfiguration

internal class MergedLocalConfiguration(
    publicConfiguration: SpectoConfiguration,
    internalConfiguration: InternalLocalConfiguration
) {
    val debug: Boolean = internalConfiguration.debug

    internal val configEndpointOverride: String? = internalConfiguration.configEndpointOverride

    internal val diagnosticsEndpointOverride: String? = internalConfiguration.diagnosticsEndpointOverride

    internal val uploadEndpointOverride: String? = internalConfiguration.uploadEndpointOverride

    internal val enableIdlingResources: Boolean = internalConfiguration.enableIdlingResources

    /**
     * For example, an override of false with a public value of true gives false, while a null
     * override gives true.
     */
    val traceStartup: Boolean = internalConfiguration.traceStartupOverride ?: publicConfiguration.traceStartup

    val traceHotStartups: Boolean = internalConfiguration.traceHotStartupsOverride ?: publicConfiguration.traceHotStartups

    val traceActivities: Boolean = internalConfiguration.traceActivitiesOverride ?: publicConfiguration.traceActivities

    val preventRepeatCrashes: Boolean = internalConfiguration.preventRepeatCrashesOverride ?: publicConfiguration.preventRepeatCrashes

    val urlGroupPrefix: String? = internalConfiguration.urlGroupPrefix

    val urlGroupsBuilder: (() -> SpectoUrlGroups)? = publicConfiguration.urlGroupsBuilder

    val waitForRemoteConfiguration: Boolean = publicConfiguration.waitForRemoteConfiguration
}
