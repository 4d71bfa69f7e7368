/*
 * Native implementation of the controller. All methods are external and run in the loaded library.
 * Construction first loads the library, which also initializes the log manager, and then calls the
 * native init once. That init receives the plugins, the trace file observer, the app info and
 * global configuration serialized to protobuf bytes, and the trace and session directory paths.
 * After that, calls go straight to native code, which presumably builds on the state set up by
 * init.
 */
package dev.specto.android.core.internal.native_

import dev.specto.android.core.internal.storage.Files
import dev.specto.proto.AppinfoGenerated.AppInfo
import dev.specto.proto.GlobalGenerated.GlobalConfiguration

internal class NativeControllerImpl(
    globalConfiguration: GlobalConfiguration,
    appInfo: AppInfo,
    files: Files,
    plugins: Set<PluginWrapper>,
    traceFileObserver: TraceFileObserver
) : NativeController {
    init {
        // Must come before init below, because external calls fail until the library is loaded.
        NativeLibraryLoader.load()

        // The protobuf messages are passed as serialized bytes, and the plugin set is copied into
        // an array for the native side.
        init(plugins.toTypedArray(), traceFileObserver, appInfo.toByteArray(), globalConfiguration.toByteArray(), files.traceDir.absolutePath, files.sessionDir.absolutePath)
    }

    external fun init(
        plugins: Array<PluginWrapper>,
        traceFileObserver: TraceFileObserver,
        appInfo: ByteArray,
        globalConfiguration: ByteArray,
        tracePath: String,
        sessionPath: String
    )

    external override fun startSession()

    external override fun endSession()

    external override fun sessionReferenceUptimeNs(): Long

    external override fun logSessionEntry(entry: ByteArray)

    external override fun startTrace(interactionName: String, timestampNs: Long, threadId: Long)

    external override fun annotateTrace(interactionName: String, key: String, value: String, timestampNs: Long, threadId: Long)

    external override fun endTrace(interactionName: String, timestampNs: Long, threadId: Long)

    /**
     * Not part of NativeController, so callers need this concrete type to time out a trace.
     */
    external fun timeoutTrace(interactionName: String)

    external override fun abortTrace(interactionName: String, error: ByteArray)

    /**
     * A null return means the caller has no id to pass to annotateSpanWithId or endSpanWithId.
     */
    external override fun startSpan(name: String, timestampNs: Long, threadId: Long): BooleanArray?

    external override fun annotateSpan(name: String, key: String, value: String, timestampNs: Long, threadId: Long)

    external override fun annotateSpanWithId(id: BooleanArray?, key: String, value: String, timestampNs: Long, threadId: Long)

    external override fun endSpan(name: String, timestampNs: Long, threadId: Long)

    external override fun endSpanWithId(id: BooleanArray?, timestampNs: Long, threadId: Long)

    external override fun startConsuming()

    external override fun stopConsuming()

    external override fun cleanup()

    external override fun unuploadedSessions(): Array<String>

    external override fun unuploadedTraces(): Array<String>

    external override fun markSessionUploadQueued(path: String): String

    external override fun markSessionUploadCancelled(path: String): String

    external override fun markSessionUploadFinished(path: String)

    external override fun markTraceUploadQueued(path: String): String

    external override fun markTraceUploadCancelled(path: String): String

    external override fun markTraceUploadFinished(path: String)
}
