/*
 * A ForegroundColorSpan that also keeps the ThemeColor its colour came from.
 */
package com.renrorel.german.widget

import android.text.style.ForegroundColorSpan
import com.renrorel.german.model.ThemeColor

class ThemeColorSpan(private val themeColor: ThemeColor?, color: Int) :
    ForegroundColorSpan(color)
