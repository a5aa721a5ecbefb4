/*
 * Offers a fluent builder that gathers video-picking limits into a PickVideoModel. When start
 * runs, it puts that model into GlobalData.Store in video mode and then opens PickPhotoActivity
 * with the video request code.
 */
package com.renrorel.german.ui.common.photopicker

import android.app.Activity
import com.renrorel.german.ui.common.photopicker.config.GlobalData
import com.renrorel.german.ui.common.photopicker.data.PickVideoModel

class PhotoPicker private constructor(private val builder: PhotoPickerBuilder) {

    companion object {
        const val REQUEST_IMAGE = PhotoPickerKeys.REQUEST_PHOTO
        const val REQUEST_VIDEO = PhotoPickerKeys.REQUEST_VIDEO
        const val EXTRA_IMAGES = PhotoPickerKeys.EXTRA_PHOTOS
        const val EXTRA_VIDEOS = PhotoPickerKeys.EXTRA_VIDEOS
        /**
         * These lower-camel names hold the same values as the upper-case constants above, so
         * callers can use either spelling.
         */
        const val requestImages = REQUEST_IMAGE
        const val requestVideos = REQUEST_VIDEO
        const val extraImages = EXTRA_IMAGES
        const val extraVideos = EXTRA_VIDEOS
    }

    private fun launch() {
        // The picker always opens from the builder's activity with the video request code,
        // whatever settings were given.
        PickPhotoActivity.launch(builder.activity,builder.identifier, PhotoPickerKeys.PhotoPickerRequestCodes.videoRequestCode)
    }

    class PhotoPickerBuilder(val activity:Activity,private val tag:String) {
        private val model = PickVideoModel()
        val identifier: String get() = tag

        fun setMaxCount(maxCount: Int): PhotoPickerBuilder {
            model.setMaxCount(maxCount)
            return this
        }

        //设置最小视频时长
        fun setMinDuration(minDuration: Int): PhotoPickerBuilder {
            model.setMinDuration(minDuration)
            return this
        }

        //设置最大视频时长
        fun setMaxDuration(maxDuration: Int): PhotoPickerBuilder {
            model.setMaxDuration(maxDuration)
            return this
        }

        fun setSpanCount(spanCount: Int):PhotoPickerBuilder{
            model.setSpanCount(spanCount)
            return this
        }

        private fun buildConfig(): PhotoPicker {
            // Store keeps a single mode and a single model, so a later start from any builder
            // replaces these values.
            GlobalData.Store.mode = GlobalData.Mode.video
            GlobalData.Store.videoModel = model
            return PhotoPicker(this@PhotoPickerBuilder)
        }

        fun start() {
            buildConfig().launch()
        }
    }
}
