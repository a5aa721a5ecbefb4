/*
 * A DividerItemDecoration fixed to vertical orientation, whose line comes from a drawable
 * resource.
 */
package com.renrorel.german.widget

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

/** A divider line drawn from [drawableRes] between the rows of a vertical list. */
class LineItemDecoration(context: Context, @DrawableRes drawableRes: Int) : DividerItemDecoration(context, VERTICAL) {
    init {
        // When the resource yields no drawable, DividerItemDecoration's theme default divider
        // stays.
        ContextCompat.getDrawable(context, drawableRes)?.let { setDrawable(it) }
    }
}

/** The same divider under the name the goods list uses. */
typealias SplitLineDecoration = LineItemDecoration
