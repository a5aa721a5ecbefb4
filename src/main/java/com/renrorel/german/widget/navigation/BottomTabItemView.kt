/*
 * Renders one bottom-navigation tab: the inflated layout holds an icon and a label, whose tint and
 * text colour switch between a selected and an unselected palette. setContent stores the icon and
 * label, then calls setAble. setAble skips repeated states and calls updateAppearance, which
 * repaints both views. setSelectTabColor replaces the selected palette and repaints.
 */
package com.renrorel.german.widget.navigation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.svgDrawable as getSvgDrawable

class BottomTabItemView : LinearLayout {

    private var iconRes: Int = R.drawable.svg_home_tab
    /**
     * Starts as null, so the first setAble call always repaints, because null never equals a
     * Boolean. Until that call, updateAppearance draws nothing.
     */
    private var enabled: Boolean? = null

    private var selectedTintColor = color(R.color.colorAccent)
    private var unselectedTintColor = color(R.color.color_A7A7A7)
    private var selectedTextColor = color(R.color.colorAccent)
    private var unselectedTextColor = color(R.color.color_C3C3C3)

    constructor(context: Context?) : super(context) {
        View.inflate(context, R.layout.layout_bottom_tab_item_view, this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.layout_bottom_tab_item_view, this)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        View.inflate(context, R.layout.layout_bottom_tab_item_view, this)
    }


    /**
     * The icon is only drawn by updateAppearance, so the new iconRes appears only when setAble
     * sees a state change or a later repaint happens.
     */
    fun setContent(iconRes: Int, text: String, able: Boolean) {
        this.iconRes = iconRes
        findViewById<AppCompatTextView>(R.id.text).text = text
        setAble(able)
    }

    fun setAble(able: Boolean) {
        if (this.enabled == able) {
            return
        }
        this.enabled = able
        updateAppearance()
    }

    private fun updateAppearance() {
        // Null means no state has been set yet, so there is nothing to paint.
        val enabled = this.enabled ?: return
        // Loads the drawable for iconRes on every repaint and tints it with one of the two
        // palettes.
        val drawable = getSvgDrawable(context, iconRes)
        if (enabled) {
            DrawableCompat.setTint(
                drawable, selectedTintColor
            )
            findViewById<AppCompatTextView>(R.id.text).setTextColor(selectedTextColor)
        } else {
            DrawableCompat.setTint(
                drawable, unselectedTintColor
            )
            findViewById<AppCompatTextView>(R.id.text).setTextColor(unselectedTextColor)
        }
        findViewById<AppCompatImageView>(R.id.icon).setImageDrawable(drawable)
    }

    /**
     * Sets both the icon tint and the text colour. After the repaint, the change is only visible
     * while this tab is selected, because an unselected tab keeps the unselected colours.
     */
    fun setSelectTabColor(color: Int) {
        selectedTintColor = color
        selectedTextColor = color
        updateAppearance()
    }
}
