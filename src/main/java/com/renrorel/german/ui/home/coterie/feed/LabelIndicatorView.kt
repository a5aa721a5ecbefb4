/*
 * A compact horizontal label chip that inflates widget_view_label into itself. It then pads,
 * centres and sizes itself to wrap its content. Every constructor repeats the same setup, so a
 * change to padding or layout must be made in all three. setTextColor recolours the label text
 * view, and setColorFilter tints the icon's background drawable, so callers can restyle the chip
 * after creation.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.R as ViewIds
import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dimen as getDimenPixelSize

class LabelIndicatorView : LinearLayout {
    constructor(context: Context?) : super(context) {
        // attachToRoot is true, so the layout's views become direct children of this LinearLayout
        // and findViewById below finds them.
        LayoutInflater.from(this.context).inflate(R.layout.widget_view_label, this, true)
        // Horizontal padding is dimen_6 on both sides, while the top uses dimen_4 and the bottom
        // dimen_2, so the label sits slightly low.
        setPadding(
            this.context.getDimenPixelSize(R.dimen.dimen_6), this.context.getDimenPixelSize(R.dimen.dimen_4),
            this.context.getDimenPixelSize(R.dimen.dimen_6), this.context.getDimenPixelSize(R.dimen.dimen_2)
        )
        // Default wrap_content params; a parent that adds this view with its own params replaces
        // them.
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setGravity(Gravity.CENTER)
        orientation = HORIZONTAL
    }

    /**
     * Used when the view is inflated from XML; the attributes go to LinearLayout before the shared
     * setup runs.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(this.context).inflate(R.layout.widget_view_label, this, true)
        setPadding(
            this.context.getDimenPixelSize(R.dimen.dimen_6), this.context.getDimenPixelSize(R.dimen.dimen_4),
            this.context.getDimenPixelSize(R.dimen.dimen_6), this.context.getDimenPixelSize(R.dimen.dimen_2)
        )
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setGravity(Gravity.CENTER)
        orientation = HORIZONTAL
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(this.context).inflate(R.layout.widget_view_label, this, true)
        setPadding(
            this.context.getDimenPixelSize(R.dimen.dimen_6), this.context.getDimenPixelSize(R.dimen.dimen_4),
            this.context.getDimenPixelSize(R.dimen.dimen_6), this.context.getDimenPixelSize(R.dimen.dimen_2)
        )
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setGravity(Gravity.CENTER)
        orientation = HORIZONTAL
    }

    fun setTextColor(color: Int) {
        findViewById<EmojiAppCompatTextView>(ViewIds.id.tvIndicatorLabel).setTextColor(color)
    }

    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colours with the given colour;
     * nothing happens if the icon has no background.
     */
    fun setColorFilter(color: Int) {
        findViewById<AppCompatImageView>(ViewIds.id.ivIndicatorIcon).run {
            background?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }
}
