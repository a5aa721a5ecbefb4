/*
 * Replaces a view's background with the drawable that the context extension createGradientDrawable
 * builds from the given colours, per-corner radii in pixels and gradient orientation.
 */
package com.renrorel.german.widget.punch

import android.graphics.drawable.GradientDrawable
import android.view.View
import com.renrorel.german.extension.createGradientDrawable

/** A gradient background of [colors] with per-corner radii. */
internal fun View.setGradientBackground(colors: IntArray, radiiPx: FloatArray, orientation: GradientDrawable.Orientation) {
    background = context.createGradientDrawable(radiiPx, colors, orientation)
}
