/*
 * Forwards the course screens' calls, under their own argument names, to the shared
 * shape-background builders and to the home config's formatIncome, adding no logic of its own.
 */
package com.renrorel.german.ui.course

import android.content.Context
import android.graphics.drawable.GradientDrawable
import com.renrorel.german.extension.createGradientDrawable

/*
 * The course screens' call forms: the rows' argument names for the shape backgrounds (corner radii /
 * radius and fill color), and the receiver form of formatIncome.
 */

internal fun Context.createGradientDrawable(corner: FloatArray, color: Int): GradientDrawable =
    createGradientDrawable(radiiPx = corner, color = color)

/**
 * One radius for every corner, where the form above passes its array on as radiiPx.
 */
internal fun Context.createGradientDrawable(corner: Float, color: Int): GradientDrawable =
    createGradientDrawable(radius = corner, color = color)

/** A count shown short (1500 -> "1.5" thousands, ...), as the space's income figures. */
internal fun Int.formatIncome(): String = com.renrorel.german.ui.home.config.vo.formatIncome(this)
