package com.renrorel.german.ui.common.photopicker.data

import java.io.Serializable

/**
 * One image (or video) of the device's gallery in the picker's grid; select / selectIndex (1-based
 * order of selection) are set from the picker's shared selection when the grid binds it.
 */
data class PhotoBean(
    val path: String,
    var select: Boolean = false,
    var selectIndex: Int = 0
) : Serializable
