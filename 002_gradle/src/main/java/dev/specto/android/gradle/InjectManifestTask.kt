package dev.specto.android.gradle

import com.android.build.gradle.api.BaseVariantOutput
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

private const val ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android"

/**
 * Writes `<meta-data android:name="[key]" android:value="[value]"/>` into the `<application>` of
 * the merged manifest of [output], once that output's manifest task has run. An entry with the
 * same key gets the new value when [replace] is set, and is kept as it is otherwise.
 */
internal open class InjectManifestTask(
    private val key: String,
    private val value: String,
    private val output: BaseVariantOutput,
    private val replace: Boolean,
) : DefaultTask() {

    @TaskAction
    fun inject() {
        output.processManifestProvider.get().outputs.files.asFileTree
            .filter { it.name == "AndroidManifest.xml" }
            .forEach(::injectInto)
    }

    private fun injectInto(manifest: File) {
        val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(manifest)
        val application = document.getElementsByTagName("application").item(0) as Element
        val existing = (0 until application.childNodes.length)
            .map { application.childNodes.item(it) }
            .filterIsInstance<Element>()
            .firstOrNull { it.tagName == "meta-data" && it.getAttributeNS(ANDROID_NAMESPACE, "name") == key }
        if (existing != null && !replace) return
        val entry = existing ?: document.createElement("meta-data").also { application.appendChild(it) }
        entry.setAttributeNS(ANDROID_NAMESPACE, "android:name", key)
        entry.setAttributeNS(ANDROID_NAMESPACE, "android:value", value)
        document.xmlStandalone = true
        TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(manifest))
    }
}
