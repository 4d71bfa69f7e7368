/*
 * Runs the DSN injection task on a merged manifest that already has an io.sentry.dsn entry, and
 * expects that entry to get the new value rather than a second entry to be added.
 */
package dev.specto.android.gradle

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class InjectSpectoDsnTaskTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun writesDsnIntoMergedManifest() {
        // The temporary folder serves as the merged manifest directory that runInjectSpectoDsnTask
        // is given.
        val manifest = File(folder.root, "AndroidManifest.xml")
        manifest.writeText(
            """
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.app">
                <application>
                    <meta-data android:name="io.sentry.dsn" android:value="old"/>
                </application>
            </manifest>
            """.trimIndent()
        )

        runInjectSpectoDsnTask(folder.root, "https://key@127.0.0.1/1")

        // Collects every self-closing meta-data element. Exactly one, holding the new DSN, shows
        // the old entry was replaced.
        val entries = Regex("<meta-data[^>]*/>").findAll(manifest.readText()).map { it.value }.toList()
        assertEquals(
            listOf("<meta-data android:name=\"io.sentry.dsn\" android:value=\"https://key@127.0.0.1/1\"/>"),
            entries,
        )
    }
}
