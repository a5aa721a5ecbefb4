/*
 * Divider line spec with every size in pixels; color defaults to white and both side margins to
 * zero.
 */
package com.renrorel.german.model

import android.graphics.Color
import androidx.annotation.Keep

@Keep
data class Line(
    val height:Int,//线宽，px
    val margin:Int,//上下间距，px
    val color: Int = Color.WHITE,
    val leftMargin:Int = 0,//左边距起点，px
    val rightMargin:Int = 0//右边距起点，px
)
