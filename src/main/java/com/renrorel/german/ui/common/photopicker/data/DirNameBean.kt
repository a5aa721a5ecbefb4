package com.renrorel.german.ui.common.photopicker.data

/**
 * A row of the picker's folder list: the folder shown now (selectedDirName) and the row's folder.
 */
data class DirNameBean(
    val selectedDirName: String,
    val dirName: String
)
