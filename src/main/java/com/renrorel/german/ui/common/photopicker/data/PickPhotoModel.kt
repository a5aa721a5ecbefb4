/*
 * Adds the gallery-only switches to the shared column and pick limits: the camera cell, GIFs,
 * single or multiple picks, videos among the photos, and whether tapping an item opens the
 * preview. Each value has a private field, a read-only getter and a setter.
 */
package com.renrorel.german.ui.common.photopicker.data

/**
 * The gallery picker's settings.
 */
class PickPhotoModel : PickModel() {
    /**
     * Defaults: camera cell shown, GIFs shown, at least 1 pick, multiple picks, no video length
     * limit, photos only and preview on.
     */
    private var camera = true
    private var gif = true
    private var minCount = 1
    private var multi = true
    private var maxVideoDuration = 0
    /**
     * With Int.MAX_VALUE the total is in effect unbounded until the builder sets a limit.
     */
    private var totalCount = Int.MAX_VALUE
    private var existing = 0
    private var video = false
    private var previewEnabled = true

    val showCamera: Boolean get() = camera
    val showGif: Boolean get() = gif
    val minSelectCount: Int get() = minCount
    val multiSelect: Boolean get() = multi

    /**
     * Longest video offered when videos are shown, in seconds (0: any).
     */
    val maxDuration: Int get() = maxVideoDuration

    /**
     * The most items the caller holds in all, counting those it had before (selectedCount).
     */
    val maxTotalCount: Int get() = totalCount
    /**
     * Starts at 0, that is, the caller holds nothing yet.
     */
    val selectedCount: Int get() = existing
    val showVideo: Boolean get() = video
    val preview: Boolean get() = previewEnabled

    fun setShowCamera(showCamera: Boolean) {
        camera = showCamera
    }

    fun setShowGif(showGif: Boolean) {
        gif = showGif
    }

    fun setMinCount(count: Int) {
        minCount = count
    }

    fun setMultiSelect(multiSelect: Boolean) {
        multi = multiSelect
    }

    fun setMaxDuration(duration: Int) {
        maxVideoDuration = duration
    }

    fun setMaxTotalCount(count: Int) {
        totalCount = count
    }

    fun setSelectedCount(count: Int) {
        existing = count
    }

    fun setShowVideo(showVideo: Boolean) {
        video = showVideo
    }

    fun setPreview(preview: Boolean) {
        previewEnabled = preview
    }

    /**
     * The gallery picker always offers the original-file option, unlike the video picker.
     */
    override fun showSourceCheck(): Boolean = true
}
