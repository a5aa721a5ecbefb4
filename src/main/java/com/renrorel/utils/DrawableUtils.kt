/*
 * Builds a GradientDrawable filled with one color, with the given corner radius in pixels.
 */
package com.renrorel.utils

import android.content.Context
import android.graphics.drawable.GradientDrawable

fun Context.createGradientDrawable(radius: Float, color: Int): GradientDrawable {
    return GradientDrawable().apply {
        cornerRadius = radius
        setColor(color)
    }
}
