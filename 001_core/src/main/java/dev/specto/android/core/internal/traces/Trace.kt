/*
 * Base for uploadable traces: it holds the current file path, which subclasses may replace as
 * upload state changes, and reaches the native controller through the graph.
 */
package dev.specto.android.core.internal.traces

import dev.specto.android.core.internal.graph.graph
import dev.specto.android.core.internal.native_.NativeController
import java.io.File

internal abstract class Trace internal constructor(protected var filePath: String) {

    /**
     * The delegate reads nativeController from the graph object captured when this trace is built.
     */
    protected val controller: NativeController by graph::nativeController

    /**
     * Builds a new File from the current path on each call, so it follows path updates.
     */
    fun getFile() = filePath.let(::File)

    abstract fun markUploadQueued()
    abstract fun markUploadCancelled()
    abstract fun markUploadFinished()
}
