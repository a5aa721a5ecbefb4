/*
 * Holds the picker's settings in static state that the grid and other screens read back.
 * Store.mode decides which of the two models currentModel returns, so the mode must be set along
 * with its model.
 */
package com.renrorel.german.ui.common.photopicker.config

import com.renrorel.german.ui.common.photopicker.data.PickModel
import com.renrorel.german.ui.common.photopicker.data.PickPhotoModel
import com.renrorel.german.ui.common.photopicker.data.PickVideoModel

/**
 * The settings of the picker being shown: its builder stores them here before it starts the picker.
 */
object GlobalData {

    enum class Mode {
        gallery,
        video
    }

    object Store {
        var mode: Mode? = null
        var photoModel: PickPhotoModel? = null
        var videoModel: PickVideoModel? = null

        /**
         * The model of the current mode.
         */
        fun currentModel(): PickModel? = when (mode) {
            Mode.gallery -> photoModel
            Mode.video -> videoModel
            // Until a builder sets a mode there is no current model, and callers such as the grid
            // use their own defaults, for example 4 columns.
            null -> null
        }
    }

    /**
     * Reads the photo model whatever the mode is.
     */
    val pickPhotoModel: PickPhotoModel? get() = Store.photoModel
}
