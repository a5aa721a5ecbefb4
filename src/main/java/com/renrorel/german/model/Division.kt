/*
 * Describes a list divider: optional colour and height, an optional line, and the colour and
 * height of that line.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color

@Keep
data class Division(val color: Int?, val height: Int?, val line: Boolean = false, val dividerColor: Int, val dividerHeight: Int = 1) {
    /**
     * Reads the divider colour from the color_ECECEC resource through MyApp.instance at each call,
     * and sets dividerHeight to 1.
     */
    constructor(color: Int?, height: Int?, line: Boolean = false) : this(color, height, line, MyApp.instance.color(R.color.color_ECECEC), 1)
}
