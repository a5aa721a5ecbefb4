/*
 * Binds a share button whose tint comes from the Int passed in as a color. That color tints the
 * share icon and the label, and it sets the stroke of a rounded post background.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_share)
class ShareHolder(containerView: View) : MoreViewHolder<Int>(containerView) {

    /**
     * Both drawables are created once per holder and changed in place on each bind, so every bind
     * overwrites the previous tint and stroke.
     */
    private val shareDrawable = MyApp.instance.getSvgDrawable(R.drawable.svg_share)
    private val postBackground = MyApp.instance.shapeDrawable(R.drawable.widget_space_post_bg) as GradientDrawable

    override fun bindData(data: Int, payloads: List<Any>) {
        shareDrawable.setColorFilter(data, PorterDuff.Mode.SRC_IN)
        containerView.findViewById<AppCompatImageView>(ViewIds.post_icon).background = shareDrawable
        containerView.findViewById<AppCompatTextView>(ViewIds.shareText).setTextColor(data)
        // The stroke is 1.5 dp, converted to pixels, and is drawn in the same color as the icon
        // and text.
        postBackground.setStroke(MyApp.instance.dp2px(1.5f), data)
        containerView.findViewById<RelativeLayout>(ViewIds.post_bg).background = postBackground
    }

}
