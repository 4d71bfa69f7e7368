// Stand-in for the variant output (BaseVariantOutput) that the Android Gradle plugin hands in:
// it gives only the output's manifest task, the one member InjectManifestTask calls.
package dev.specto.android.gradle

import com.android.build.gradle.api.BaseVariantOutput
import org.gradle.api.tasks.TaskProvider
import java.lang.reflect.Proxy

/**
 * A variant output whose `processManifestProvider` is [processManifest].
 */
internal fun standInVariantOutput(processManifest: TaskProvider<*>): BaseVariantOutput =
    Proxy.newProxyInstance(
        BaseVariantOutput::class.java.classLoader,
        arrayOf(BaseVariantOutput::class.java),
    ) { _, method, _ ->
        when (method.name) {
            "getProcessManifestProvider" -> processManifest
            else -> throw UnsupportedOperationException(method.name)
        }
    } as BaseVariantOutput
