/*
 * Binds InjectManifestTask to the fixed key "io.sentry.dsn", forwarding the given dsn, variant
 * output and true.
 */
package dev.specto.android.gradle

import com.android.build.gradle.api.BaseVariantOutput
import javax.inject.Inject

internal open class InjectSpectoDsnTask @Inject constructor(
    dsn: String,
    output: BaseVariantOutput,
) : InjectManifestTask(
    "io.sentry.dsn",
    dsn,
    output,
    true,
)
