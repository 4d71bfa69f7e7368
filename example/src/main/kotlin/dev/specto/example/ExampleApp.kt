package dev.specto.example

import android.app.Application
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dev.specto.android.core.Specto
import dev.specto.android.core.SpectoConfiguration
import dev.specto.android.core.SpectoUrlGroups
import dev.specto.android.testing.shared.InternalLocalConfiguration

/**
 * The example app: it starts the SDK, pointed at the backend stand-in, with URL groups for its
 * network requests.
 */
open class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Under Robolectric, WorkManager runs through its test helper (its AAR's resources are
        // missing here).
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val backend = System.getProperty("example.backend", "http://127.0.0.1:8787")
        Specto.init(
            this,
            SpectoConfiguration(urlGroupsBuilder = { SpectoUrlGroups.Builder().add("items/<param0>", "Item").build() }),
            InternalLocalConfiguration(
                debug = true,
                configEndpointOverride = backend,
                diagnosticsEndpointOverride = backend,
                uploadEndpointOverride = backend,
            ),
        )
    }
}
