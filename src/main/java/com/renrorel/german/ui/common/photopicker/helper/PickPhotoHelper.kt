/*
 * Gives the preview the very list the grid edits, so a change made on either side shows on the
 * other.
 */
package com.renrorel.german.ui.common.photopicker.helper

/**
 * The picked photos' paths, for the preview's image views.
 */
object PickPhotoHelper {

    fun getSelectedPhotos(): MutableList<String> = MediaPickHelper.selectedPaths()
}
