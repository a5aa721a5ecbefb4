package com.renrorel.german.ui.course

import android.graphics.drawable.Drawable
import com.renrorel.german.ui.base.AppBaseFragment

/** The coterie's theme gradient as a bar background. */
internal fun AppBaseFragment.themeGradientBackground(colors: IntArray): Drawable = createGradientDrawable(colors)
