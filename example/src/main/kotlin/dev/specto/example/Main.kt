/*
 * Runs the example app under Robolectric and prints what the SDK wrote. main hands ExampleRun to
 * JUnitCore. Its @Config makes InstalledExampleApp the application, which fills the manifest
 * meta-data and a stored configuration before ExampleApp.onCreate starts the SDK. ExampleRun then
 * drives startup, a manual trace with spans and network requests, and two activities. It prints
 * the trace files, uploads them and lets the log upload run. The backend address comes from the
 * example.backend system property.
 */
package dev.specto.example

import android.content.ComponentCallbacks2
import android.os.Bundle
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import dev.specto.android.core.Specto
import dev.specto.android.core.SpectoEventListener
import dev.specto.android.core.SpectoInterceptor
import dev.specto.android.core.TestSpecto
import dev.specto.proto.ConfigurationGenerated.CpuConfiguration
import dev.specto.proto.ConfigurationGenerated.MemoryPressureConfiguration
import dev.specto.proto.ConfigurationGenerated.TraceConfiguration
import dev.specto.proto.ConfigurationGenerated.TraceUploadConfiguration
import dev.specto.proto.GlobalGenerated.GlobalConfiguration
import dev.specto.proto.TraceGenerated.Trace
import java.io.File
import java.time.Duration
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Runs the example app under Robolectric: `mvn -q -pl example exec:exec@run`.
 */
fun main() {
    // JUnitCore runs the test class without a build tool's test runner; every failure's stack
    // trace is printed.
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit code is 0 only if the run passed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * The example app as the Android build would install it: its manifest's meta-data is what the
 * package manager gives (Robolectric gets no merged manifest here).
 */
class InstalledExampleApp : ExampleApp() {
    /**
     * Everything here must happen before super.onCreate, where Specto.init reads the meta-data and
     * the stored configuration.
     */
    override fun onCreate() {
        ShadowLog.stream = System.out
        val backend = System.getProperty("example.backend", "http://127.0.0.1:8787")
        val manifest = File(System.getProperty("example.manifest")).readText()
            .replace("\${apiKey}", System.getProperty("example.apiKey", ""))
            .replace("\${dsn}", backend.replace("://", "://example-dsn-key@") + "/1")
        // The parser is not namespace aware, so attributes are looked up by their prefixed names,
        // such as "android:name".
        val metaData = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(manifest.byteInputStream()).getElementsByTagName("meta-data")
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo!!.metaData = Bundle().apply {
            for (i in 0 until metaData.length) {
                val attributes = metaData.item(i).attributes
                putString(attributes.getNamedItem("android:name").nodeValue, attributes.getNamedItem("android:value").nodeValue)
            }
        }
        // The configuration an earlier run stored: CPU and memory pressure; the backend's replaces it.
        filesDir.resolve("specto").apply { mkdirs() }.resolve("global_configuration").writeBytes(
            GlobalConfiguration.newBuilder()
                .setEnabled(true)
                .setTraceUpload(TraceUploadConfiguration.newBuilder().setMaxBatchSize(10))
                .setTrace(
                    TraceConfiguration.newBuilder()
                        .setCpu(CpuConfiguration.newBuilder().setEnabled(true).setSamplingRateHz(10))
                        .setMemoryPressure(MemoryPressureConfiguration.newBuilder().setEnabled(true))
                )
                .build().toByteArray()
        )
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = InstalledExampleApp::class)
class ExampleRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val backend = System.getProperty("example.backend", "http://127.0.0.1:8787")
        // Waits for the at-init configuration fetch to finish before the run starts.
        awaitWork("AT_INIT")

        // Startup: the startup trace ends here.
        Specto.markAppStartupComplete()
        pause()

        // An interaction trace with an annotation, spans, network requests and memory pressure.
        Specto.startTrace("example.checkout")
        pause()
        Specto.annotateTrace("example.checkout", "items", "2")
        val span = Specto.startSpan("example.load")
        span.annotate("source", "network")
        // The client sends its requests through the SDK's interceptor and event listener.
        val client = OkHttpClient.Builder().addInterceptor(SpectoInterceptor()).eventListener(SpectoEventListener()).build()
        // "/items/42" matches the "items/<param0>" URL group that ExampleApp sets; "/other"
        // matches none.
        for (path in listOf("/items/42", "/other")) {
            // A failed request, for example when no backend is listening, is only printed, so the
            // run goes on.
            try {
                client.newCall(Request.Builder().url(backend + path).build()).execute().close()
            } catch (e: Exception) {
                println("Request $path failed: $e")
            }
        }
        span.end()
        Specto.startSpan("example.render")
        Specto.annotateSpan("example.render", "frames", "60")
        Specto.endSpan("example.render")
        // A trim level that signals memory pressure.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        // An unknown level is an internal error of the SDK: it uploads its log.
        app.onTrimMemory(12345)
        pause()
        Specto.endTrace("example.checkout")
        pause()

        // A first activity, then, once its launch is over (10 s), a second one opened from it: an
        // automatic activity trace, which ends when both are finished.
        val first = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val second = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        pause()
        // The newer activity finishes first, as a back stack unwinds.
        for (activity in listOf(second, first)) {
            activity.get().finish()
            activity.pause().stop().destroy()
            pause()
        }

        // Gives background threads a second to finish writing trace files.
        Thread.sleep(1000)
        val traceDir = app.filesDir.resolve("specto/trace")
        val traces = traceDir.listFiles { file -> file.name.endsWith(".trace") }.orEmpty().sortedBy { it.lastModified() }
        println("${traces.size} trace files written")
        for (file in traces) {
            // clearAppInfo leaves the app info out of the printed trace.
            println("== ${file.name}\n${Trace.parseFrom(file.readBytes()).toBuilder().clearAppInfo().build()}")
        }

        TestSpecto.uploadTraces()
        println("Trace files left after the upload: ${traceDir.listFiles { file -> file.name.endsWith(".trace") }.orEmpty().size}")

        // The log upload waits on constraints, so the test driver marks them met.
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("specto-log-upload").get().forEach {
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id)
        }
        awaitWork("specto-log-upload", unique = true)
    }

    /**
     * Lets the app idle a moment, as between a user's actions.
     */
    private fun pause() {
        // Runs what is queued on the main looper, then sleeps so that other threads get time too.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
    }

    private fun awaitWork(name: String, unique: Boolean = false) {
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // Tries up to 100 times, about 10 s. If the work never finishes, the loop simply ends and
        // run goes on.
        repeat(100) {
            val infos = (if (unique) workManager.getWorkInfosForUniqueWork(name) else workManager.getWorkInfosByTag(name)).get()
            // An empty list does not count as done: the work may not be enqueued yet.
            if (infos.isNotEmpty() && infos.all { it.state.isFinished }) {
                infos.forEach { println("Work $name: ${it.state}") }
                return
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }
}
