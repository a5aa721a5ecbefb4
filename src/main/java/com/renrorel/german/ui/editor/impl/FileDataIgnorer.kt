/*
 * An RxJava consumer that drops each FileData, so the outer upload stream's onNext does nothing
 * and only error and completion count.
 */
package com.renrorel.german.ui.editor.impl

import com.renrorel.german.ui.editor.main.FileData
import io.reactivex.functions.Consumer

internal object FileDataIgnorer : Consumer<FileData> {
    override fun accept(t: FileData) {
        ignoreFile(t)
    }

    private fun ignoreFile(t: FileData) {
        // Intentionally ignored
    }
}
