package dev.specto.android.gradle

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * The plugin's settings: `specto { dsn = "..." }`.
 */
open class SpectoExtension {
    /** The DSN written into each application variant's merged manifest as `io.sentry.dsn`. */
    var dsn: String? = null
}

/**
 * With the Android application plugin applied and a DSN set, registers an [InjectSpectoDsnTask]
 * for each application variant output, run after that output's manifest is merged and before its
 * resources are processed.
 */
class SpectoPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("specto", SpectoExtension::class.java)
        project.plugins.withId("com.android.application") {
            project.extensions.getByType(AppExtension::class.java).applicationVariants.all { variant ->
                variant.outputs.all { output ->
                    extension.dsn?.let { dsn ->
                        val name = "inject${output.name.replaceFirstChar(Char::uppercase)}SpectoDsn"
                        val task = project.tasks.register(name, InjectSpectoDsnTask::class.java, dsn, output)
                        task.configure { it.dependsOn(output.processManifestProvider) }
                        output.processManifestProvider.configure { it.finalizedBy(task) }
                        output.processResourcesProvider.configure { it.dependsOn(task) }
                    }
                }
            }
        }
    }
}
