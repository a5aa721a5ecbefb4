/*
 * Adds a lower and an upper video length bound to the shared column and pick limits.
 */
package com.renrorel.german.ui.common.photopicker.data

/**
 * The video picker's settings; durations in seconds (0: no limit).
 */
class PickVideoModel : PickModel() {
    /**
     * Both bounds start at 0, so no length filter applies until they are set.
     */
    private var minVideoDuration = 0
    private var maxVideoDuration = 0

    val minDuration: Int get() = minVideoDuration
    val maxDuration: Int get() = maxVideoDuration

    fun setMinDuration(minDuration: Int) {
        minVideoDuration = minDuration
    }

    fun setMaxDuration(maxDuration: Int) {
        maxVideoDuration = maxDuration
    }

    /**
     * The video picker never offers the original-file option.
     */
    override fun showSourceCheck(): Boolean = false
}
