/*
 * One process-wide list of picked videos, handed out mutable so callers add and remove items
 * directly; MediaPickHelper.clear empties it.
 */
package com.renrorel.german.ui.common.photopicker.helper

import com.renrorel.german.ui.common.photopicker.data.VideoBean

/**
 * The videos picked (or recorded) for the picker's result.
 */
class PhotoPickerHelper private constructor() {

    private val videos: MutableList<VideoBean> = mutableListOf()

    fun selectedVideos(): MutableList<VideoBean> = videos

    companion object {
        /**
         * The only instance, since the constructor is private.
         */
        val instance = PhotoPickerHelper()
    }
}
