package com.renrorel.german.ui.browser

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/** A left-to-right gradient of these colours (the page's theme colours). */
internal fun IntArray.createGradientBackground(): Drawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, this)

/** Whether the page asked for the toolbar's right button. */
internal val RightButton.isVisible: Boolean get() = visible
