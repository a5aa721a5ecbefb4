/*
 * Stores a theme's colour strings and resolves them to Android colour ints for light or dark mode.
 * color() and punchColor() check MyApp's dark mode on each call. They put an optional hex prefix
 * and "#" before the stored value and parse it with Color.parseColor. Color.parseColor throws
 * IllegalArgumentException on a string it cannot read.
 */
package com.renrorel.german.model

import android.graphics.Color
import androidx.annotation.Keep
import com.renrorel.german.MyApp
import com.renrorel.german.extension.isDarkMode
import java.io.Serializable

@Keep
data class ThemeColor(val id: String,
                      val begin_color: String,
                      val end_color: String,
                      val element_color: String,
                      val element_color_dark: String,
                      val bubble_color_light: String,
                      val bubble_color_dark: String,
                      var check: Boolean = false,
                      var size: Int = 0,
                      var type: ColorType = ColorType.SETTING,
                      var bg_img: String? = null): Serializable {

    /**
     * Both array slots hold the same colour from color(), with no prefix.
     */
    fun covert(): IntArray {
        return intArrayOf(this.color(), this.color())
    }

    /**
     * transStr goes before the stored hex, so "80" with "FF0000" parses as #80FF0000, an ARGB
     * colour with alpha 0x80. An empty dark value falls back to element_color.
     */
    fun color(transStr: String = ""): Int {
        return if (MyApp.instance.isDarkMode()) {
            if (!this.element_color_dark.isNullOrEmpty()) {
                Color.parseColor("#$transStr$element_color_dark")
            } else {
                Color.parseColor("#$transStr$element_color")
            }
        } else {
            Color.parseColor("#$transStr$element_color")
        }
    }

    fun punchColor(transStr: String = ""): Int {
        return if (MyApp.instance.isDarkMode()) {
            // The dark bubble colour is used only when both element_color_dark and
            // bubble_color_dark are set; otherwise the light bubble colour is used.
            if (!this.element_color_dark.isNullOrEmpty() && !this.bubble_color_dark.isNullOrEmpty()) {
                Color.parseColor("#$transStr$bubble_color_dark")
            } else {
                Color.parseColor("#$transStr$bubble_color_light")
            }
        } else {
            Color.parseColor("#$transStr$bubble_color_light")
        }
    }
}
