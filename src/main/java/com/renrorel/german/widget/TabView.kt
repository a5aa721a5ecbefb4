/*
 * Builds one tab from an inflated layout: the title, an optional icon and an optional subtitle. It
 * then restyles the title whenever the selection state changes. `bind` fills the views and applies
 * the first selection state. `updateSelected` switches the title's color, and its size and weight
 * when `changeSize` is set. It also reports a newly selected tab through `tabSelectListener`,
 * which `TabViewLayout` uses to move its underline.
 */
package com.renrorel.german.widget

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.color

class TabView : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    /**
     * Starts false, and `updateSelected` returns early when the state is unchanged, so passing the
     * current value restyles nothing and fires no listener.
     */
    private var selected: Boolean = false

    @ColorRes
    var selectedColor: Int = R.color.colorTitleTextLevel1

    @ColorRes
    var defaultColor: Int = R.color.colorTitleTextLevel1

    /**
     * Only when true does selection switch the title between 18dp bold and 14dp regular; otherwise
     * only the color changes.
     */
    var changeSize = false

    /**
     * Inflates the tab layout into this view, fills it, and stores the position under
     * `tag_position`. `changeSize` is assigned before `updateSelected` so the first styling
     * already sees it.
     */
    fun bind(position: Int, tabInfo: TabInfo, changeSize: Boolean, selected: Boolean = false) {
        LayoutInflater.from(context)
            .inflate(R.layout.widget_change_size_tab_view, this)

        setTabInfo(tabInfo)
        this.changeSize = changeSize
        setTag(R.id.tag_position, position)
        updateSelected(selected)
    }

    fun setTabInfo(tabInfo: TabInfo) {
        val tvTitle = findViewById<AppCompatTextView>(ViewIds.tvTitle)
        tvTitle.text = tabInfo.title
        // With an icon, the visible copy shows it and the placeholder copy is INVISIBLE, which
        // still reserves its space. Without one, both are GONE and take no space.
        tabInfo.icon?.let {
            val ivIcon = findViewById<AppCompatImageView>(ViewIds.ivIcon)
            val ivPlaceHolderIcon = findViewById<AppCompatImageView>(ViewIds.ivPlaceHolderIcon)
            ivIcon.setImageResource(it)
            ivPlaceHolderIcon.setImageResource(it)
            ivIcon.visibility = View.VISIBLE
            ivPlaceHolderIcon.visibility = View.INVISIBLE
        } ?: run {
            val ivIcon = findViewById<AppCompatImageView>(ViewIds.ivIcon)
            ivIcon.visibility = View.GONE
            val ivPlaceHolderIcon = findViewById<AppCompatImageView>(ViewIds.ivPlaceHolderIcon)
            ivPlaceHolderIcon.visibility = View.GONE
        }

        // Same visible/placeholder pairing as the icon, applied to the subtitle text.
        tabInfo.subTitle?.let {
            val tvSubTitle = findViewById<AppCompatTextView>(ViewIds.tvSubTitle)
            val tvPlaceHolderSubTitle = findViewById<AppCompatTextView>(ViewIds.tvPlaceHolderSubTitle)
            tvSubTitle.text = it
            tvPlaceHolderSubTitle.text = it
            tvSubTitle.visibility = View.VISIBLE
            tvPlaceHolderSubTitle.visibility = View.INVISIBLE
        } ?: run {
            val tvSubTitle = findViewById<AppCompatTextView>(ViewIds.tvSubTitle)
            tvSubTitle.visibility = View.GONE
            val tvPlaceHolderSubTitle = findViewById<AppCompatTextView>(ViewIds.tvPlaceHolderSubTitle)
            tvPlaceHolderSubTitle.visibility = View.GONE
        }
    }

    fun updateSelected(selected: Boolean): TabView {
        if (this.selected == selected) {
            return this
        }

        this.selected = selected
        // The listener fires only on a change to selected, never on deselection, and it runs
        // before the title is restyled.
        if (selected) {
            tabSelectListener?.invoke(this)
        }

        if (selected) {
            val tvTitle = findViewById<AppCompatTextView>(ViewIds.tvTitle)
            if (changeSize) {
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                tvTitle.setTypeface(Typeface.DEFAULT_BOLD)
            }
            tvTitle.setTextColor(color(selectedColor))
        } else {
            val tvTitle = findViewById<AppCompatTextView>(ViewIds.tvTitle)
            if (changeSize) {
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                tvTitle.setTypeface(Typeface.DEFAULT)
            }
            tvTitle.setTextColor(color(defaultColor))
        }

        return this
    }

    /**
     * `TabViewLayout.setOnTabSelectListener` assigns this, linking each tab's selection to the
     * layout's underline movement.
     */
    var tabSelectListener: ((View) -> Unit)? = null
}
