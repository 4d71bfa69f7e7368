package dev.specto.android.gradle

import com.android.build.gradle.tasks.ProcessMultiApkApplicationManifest
import org.gradle.testfixtures.ProjectBuilder
import java.io.File

/**
 * Runs the real [InjectSpectoDsnTask] with [dsn] in a Gradle project from [ProjectBuilder], for a
 * variant output whose manifest task (AGP's own type) merged into [mergedManifestDir].
 */
internal fun runInjectSpectoDsnTask(mergedManifestDir: File, dsn: String) {
    val project = ProjectBuilder.builder().build()
    val processManifest = project.tasks.register(
        "processDebugManifest",
        ProcessMultiApkApplicationManifest::class.java,
    ) { it.multiApkManifestOutputDirectory.set(mergedManifestDir) }
    val task = project.tasks.register(
        "injectDebugSpectoDsn",
        InjectSpectoDsnTask::class.java,
        dsn,
        standInVariantOutput(processManifest),
    ).get()
    task.actions.forEach { it.execute(task) }
}

/**
 * `<merged manifest> <dsn> <work dir>`: copies the merged manifest into the work dir, writes the
 * DSN into the copy through [runInjectSpectoDsnTask] and prints it.
 */
fun main(args: Array<String>) {
    val mergedManifestDir = File(args[2], "processDebugManifest")
    val manifest = File(args[0]).copyTo(File(mergedManifestDir, "AndroidManifest.xml"), overwrite = true)
    runInjectSpectoDsnTask(mergedManifestDir, args[1])
    println(manifest.readText())
}
