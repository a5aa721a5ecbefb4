/*
 * Holds the picker's request codes and extra keys as constants and exposes them again under many
 * accessor names, so each caller keeps the name it uses; all of them return the same few values.
 */
package com.renrorel.german.ui.common.photopicker

/**
 * The picker's request codes and the extras of its result: the picked photos' paths
 * (ArrayList<String>), whether originals were asked for, the picked videos (ArrayList<VideoBean>).
 */
object PhotoPickerKeys {
    /**
     * Two distinct request codes, one for photos and one for videos; PickPhotoActivity's own
     * camera code differs from both.
     */
    const val REQUEST_PHOTO = 0x2701
    const val REQUEST_VIDEO = 0x2702
    const val EXTRA_PHOTOS = "pick_photo_paths"
    const val EXTRA_VIDEOS = "pick_videos"
    const val EXTRA_ORIGINAL = "pick_original"

    /**
     * The nested object, reachable as PhotoPickerKeys.keys or through the top-level alias.
     */
    val keys: PhotoPickerRequestCodes get() = PhotoPickerRequestCodes

    fun requestCodeImage() = REQUEST_PHOTO
    fun requestCodeVideo() = REQUEST_VIDEO
    fun keySelectedImages() = EXTRA_PHOTOS
    fun keySelectedVideos() = EXTRA_VIDEOS
    fun keyOriginal() = EXTRA_ORIGINAL
    fun getPickRequestCode() = REQUEST_PHOTO
    fun getResultPathsKey() = EXTRA_PHOTOS
    fun getIsOriginalKey() = EXTRA_ORIGINAL

    object PhotoPickerRequestCodes {
        const val photoRequestCode = REQUEST_PHOTO
        const val videoRequestCode = REQUEST_VIDEO
        // dp between the grid's cells and round its edges
        const val itemSpacing = 2

        fun photoRequestCode() = REQUEST_PHOTO
        fun videoRequestCode() = REQUEST_VIDEO
        fun pickImages() = REQUEST_PHOTO
        fun pickVideos() = REQUEST_VIDEO
        /**
         * Returns the video code; PickPhotoActivity matches a recording's result against it.
         */
        fun requestCode() = REQUEST_VIDEO
        fun photoResultKey() = EXTRA_PHOTOS
        fun imagesKey() = EXTRA_PHOTOS
        fun videoResultKey() = EXTRA_VIDEOS
        fun videosKey() = EXTRA_VIDEOS
        fun originalPicKey() = EXTRA_ORIGINAL

        // the preview's extras
        fun currentPathKey() = "pick_current_path"
        fun dirNameKey() = "pick_dir_name"
    }
}

typealias PhotoPickerRequestCodes = PhotoPickerKeys.PhotoPickerRequestCodes
