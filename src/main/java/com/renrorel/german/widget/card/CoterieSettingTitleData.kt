/*
 * Styling and state for one setting title row, read by CoterieSettingTitleHolder. Nullable fields
 * and widthWrap are applied only when set, and dot toggles an image's visibility.
 */
package com.renrorel.german.widget.card

import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable

class CoterieSettingTitleData(
        val title: String,
        val color: Int,
        val size: Float,
        val marginLeft: Int = 0,
        val typeface:
        Typeface = Typeface.DEFAULT,
        val enable: Boolean = false,
        val backgroundColor: Int? = null,  // 背景颜色
        val background: Drawable? = null,
        val padding: Rect? = null,
        val widthWrap: Boolean? = false,
        val dot: Boolean = false)
