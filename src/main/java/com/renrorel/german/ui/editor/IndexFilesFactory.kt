/*
 * Each call returns a new, empty mutable list of FileData.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.ui.editor.main.FileData

object IndexFilesFactory : () -> MutableList<FileData>{
    override fun invoke(): MutableList<FileData> {
        return mutableListOf()
    }
}
