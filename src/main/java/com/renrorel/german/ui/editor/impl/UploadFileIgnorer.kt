/*
 * Drops each FileData, as the onNext handler of the video upload chain, whose work all happens in
 * the operators before it.
 */
package com.renrorel.german.ui.editor.impl

import com.renrorel.german.ui.editor.main.FileData
import io.reactivex.functions.Consumer

internal object UploadFileIgnorer : Consumer<FileData> {
    override fun accept(t: FileData) {
        ignoreFile(t)
    }

    private fun ignoreFile(t: FileData) {
        // Intentionally ignored
    }
}
