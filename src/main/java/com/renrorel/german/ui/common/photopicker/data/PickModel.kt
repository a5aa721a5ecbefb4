/*
 * Base of the two picker settings: the builder writes the column count and the pick limit through
 * the setters, and the screens read them through spanCount and maxSelectCount.
 */
package com.renrorel.german.ui.common.photopicker.data

import java.io.Serializable

/**
 * What the picker offers, as its builder set it: grid columns, how many items may be picked.
 */
abstract class PickModel : Serializable {
    /**
     * Defaults when the builder sets nothing: a grid of 4 columns and up to 9 picks.
     */
    private var columns = 4
    private var maxCount = 9

    val spanCount: Int get() = columns

    /**
     * How many items may be picked in one go.
     */
    val maxSelectCount: Int get() = maxCount

    fun setSpanCount(spanCount: Int) {
        columns = spanCount
    }

    fun setMaxCount(maxCount: Int) {
        this.maxCount = maxCount
    }

    /**
     * Whether the preview offers sending the original file.
     */
    abstract fun showSourceCheck(): Boolean
}
