/*
 * Binds a placeholder guide card that draws an SVG background and reports taps on both the whole
 * card and its close icon.
 */
package com.renrorel.german.widget.card

import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_setting_guide)
class SettingGuideViewHolder(containerView: View) : MoreViewHolder<CardPlaceholder>(containerView) {
    override fun bindData(data: CardPlaceholder, payloads: List<Any>) {
        containerView.findViewById<RelativeLayout>(R.id.image).background = getSvgDrawable(containerView.context, R.drawable.svg_setting_guide_icon_bg)
        // Both the card and the close icon go to addOnClickListener, so the click handler has to
        // tell them apart by the view it receives.
        addOnClickListener(containerView)

        addOnClickListener(containerView.findViewById<AppCompatImageView>(R.id.setting_guide_close))
    }
}
