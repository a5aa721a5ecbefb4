/*
 * Writes a Throwable's message and the current thread's name to the debug log under the upload
 * tag, as the error handler of the video upload chain.
 */
package com.renrorel.german.ui.editor.impl

import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

internal object UploadErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        logError(t)
    }

    private fun logError(e: Throwable) {
        logDebug("uploadFile", " current thread = ${Thread.currentThread().name} , error = ${e.message}")
    }
}
