/*
 * A GradientDrawable filled through setShadowColor; calling it without an argument makes the fill
 * transparent.
 */
package com.renrorel.german.widget

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

/**
 * The background of a space row's shadow view: coloured while the row is dragged, clear otherwise.
 */
class ShadowDrawable : GradientDrawable() {

    fun setShadowColor(color: Int = Color.TRANSPARENT) {
        setColor(color)
    }
}
