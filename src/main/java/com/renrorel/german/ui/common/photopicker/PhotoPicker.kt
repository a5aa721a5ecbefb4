package com.renrorel.german.ui.common.photopicker

import android.app.Activity
import com.renrorel.german.ui.common.photopicker.config.GlobalData
import com.renrorel.german.ui.common.photopicker.data.PickVideoModel

class PhotoPicker private constructor(private val builder: PhotoPickerBuilder) {

    private fun launch() {
        // This launches with the video request code and, unlike PhotoPicker2, only from an
        // activity.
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

        /**
         * Only the mode and videoModel are replaced here. An earlier photoModel stays in
         * GlobalData.Store.
         */
        private fun buildConfig(): PhotoPicker {
            GlobalData.Store.mode = GlobalData.Mode.video
            GlobalData.Store.videoModel = model
            return PhotoPicker(this@PhotoPickerBuilder)
        }

        fun start() {
            buildConfig().launch()
        }
    }
}
