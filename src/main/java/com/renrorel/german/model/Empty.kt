/*
 * Data for an empty-state view: an image id, main and sub text, a height, and an action's label
 * and background.
 */
package com.renrorel.german.model

import android.graphics.drawable.Drawable
import androidx.annotation.Keep

@Keep
data class Empty(val imgID: Int, val emptyText: String?, val height: Int? = 0, val subText: String? = null, val operationText: String? = null, val operationBg: Drawable? = null)
