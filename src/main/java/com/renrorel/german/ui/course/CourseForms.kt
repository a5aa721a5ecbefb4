package com.renrorel.german.ui.course

import android.content.Context
import android.graphics.drawable.GradientDrawable
import com.renrorel.german.extension.createGradientDrawable

/*
 * The course rows' argument names for the shape backgrounds (corner radii / radius and fill color).
 */

internal fun Context.createGradientDrawable(corner: FloatArray, color: Int): GradientDrawable =
    createGradientDrawable(radiiPx = corner, color = color)

internal fun Context.createGradientDrawable(corner: Float, color: Int): GradientDrawable =
    createGradientDrawable(radius = corner, color = color)
