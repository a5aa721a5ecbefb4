/*
 * Builds a photo-gallery picker from either an Activity or a Fragment. Its fluent setters write
 * into one PickPhotoModel, and start (or build) puts that model into GlobalData.Store in gallery
 * mode before opening PickPhotoActivity with the photo request code. Several setters are aliases
 * that forward to another setter, so both naming styles reach the same model field. At launch a
 * given fragment takes precedence over the activity, which lets the fragment constructor leave
 * activity unset.
 */
package com.renrorel.german.ui.common.photopicker

import android.app.Activity
import androidx.fragment.app.Fragment
import com.renrorel.german.ui.common.photopicker.config.GlobalData
import com.renrorel.german.ui.common.photopicker.data.PickPhotoModel

class PhotoPicker2 private constructor(private val builder: PhotoPickerBuilder){

    private fun launch() {
        // The fragment is checked first because the fragment constructor never assigns the
        // lateinit activity, and reading activity in that case would throw.
        if (builder.fragment != null) {
            PickPhotoActivity.launch(builder.fragment!!,builder.identifier, PhotoPickerKeys.PhotoPickerRequestCodes.photoRequestCode)
        } else {
            PickPhotoActivity.launch(builder.activity,builder.identifier, PhotoPickerKeys.PhotoPickerRequestCodes.photoRequestCode)
        }

    }

    class PhotoPickerBuilder {
        private var tag = ""
        /**
         * Only the Activity constructor assigns this; it stays uninitialised when a Fragment is
         * passed in.
         */
        lateinit var activity: Activity
        /**
         * It stays null when the builder is created from an Activity, which makes launch take the
         * activity branch.
         */
        var fragment: Fragment? = null
        private val model = PickPhotoModel()
        val identifier: String get() = tag

        constructor(activity: Activity, identifier: String) {
            this.activity = activity
            tag = identifier
        }

        constructor(fragment: Fragment, identifier: String) {
            this.fragment = fragment
            tag = identifier
        }

        fun setShowCamera(showCamera: Boolean): PhotoPickerBuilder {
            model.setShowCamera(showCamera)
            return this
        }

        fun setMaxCount(maxCount: Int): PhotoPickerBuilder {
            model.setMaxCount(maxCount)
            return this
        }

        fun setShowGif(showGif: Boolean): PhotoPickerBuilder {
            model.setShowGif(showGif)
            return this
        }

        fun setMinCount(count: Int): PhotoPickerBuilder {
            model.setMinCount(count)
            return this
        }

        fun setMultiSelect(multiSelect: Boolean): PhotoPickerBuilder {
            model.setMultiSelect(multiSelect)
            return this
        }


        fun setSpanCount(spanCount: Int): PhotoPickerBuilder {
            model.setSpanCount(spanCount)
            return this
        }

        fun setMaxDuration(duration: Int): PhotoPickerBuilder {
            model.setMaxDuration(duration)
            return this
        }

        /**
         * maxSelectCount, setMaxSize, setSelectedCount, spanCount, setColumnCount and showCamera
         * are aliases: each calls its counterpart and returns the same builder.
         */
        fun maxSelectCount(count: Int): PhotoPickerBuilder = setMaxCount(count)

        /**
         * The most items the caller may hold in all, counting those it has (existingCount).
         */
        fun maxTotalCount(count: Int): PhotoPickerBuilder {
            model.setMaxTotalCount(count)
            return this
        }

        fun setMaxSize(count: Int): PhotoPickerBuilder = maxTotalCount(count)

        /**
         * The model stores this value through setSelectedCount, which is why setSelectedCount
         * below is simply an alias of this method.
         */
        fun existingCount(count: Int): PhotoPickerBuilder {
            model.setSelectedCount(count)
            return this
        }

        fun setSelectedCount(count: Int): PhotoPickerBuilder = existingCount(count)

        fun spanCount(spanCount: Int): PhotoPickerBuilder = setSpanCount(spanCount)

        fun setColumnCount(spanCount: Int): PhotoPickerBuilder = setSpanCount(spanCount)

        fun showCamera(showCamera: Boolean): PhotoPickerBuilder = setShowCamera(showCamera)

        // videos are offered beside the photos
        fun showVideo(showVideo: Boolean): PhotoPickerBuilder {
            model.setShowVideo(showVideo)
            return this
        }

        // this picker has no photo editor, so there is nothing to switch on
        fun showEdit(showEdit: Boolean): PhotoPickerBuilder = this

        // tapping a photo opens it in the preview (otherwise it toggles its selection)
        fun setPreview(preview: Boolean): PhotoPickerBuilder {
            model.setPreview(preview)
            return this
        }

        /**
         * Does the same as start and is offered as a second name for launching the picker.
         */
        fun build() {
            start()
        }

        private fun buildConfig(): PhotoPicker2 {
            // The mode and model go into shared static state, so a later start from any builder
            // replaces them.
            GlobalData.Store.mode = GlobalData.Mode.gallery
            GlobalData.Store.photoModel = model
            return PhotoPicker2(this@PhotoPickerBuilder)
        }

        fun start() {
            buildConfig().launch()
        }
    }
}
