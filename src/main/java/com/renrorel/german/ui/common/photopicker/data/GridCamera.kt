package com.renrorel.german.ui.common.photopicker.data

import com.renrorel.german.ui.common.photopicker.config.GlobalData

/**
 * The first cell of the picker's grid: take a photo (gallery) or record a video (video mode).
 */
data class GridCamera(val mode: GlobalData.Mode)
