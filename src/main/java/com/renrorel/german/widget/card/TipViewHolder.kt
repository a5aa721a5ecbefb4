/*
 * Renders one Tip cell: a round avatar loaded with Glide, plus an amount label. The label's text
 * comes from formatIncome, and its colours come from the ranking entry that findRankingColor
 * returns for the outcome. A cell flagged as more hides the amount and shows a "more" icon
 * instead.
 */
package com.renrorel.german.widget.card

import android.graphics.Color
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.shapeBg as setGradientBackground
import com.renrorel.german.model.Tip
import com.renrorel.german.ui.home.config.vo.findRankingColor
import com.renrorel.german.ui.home.config.vo.formatIncome
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_topic_bottom_tuota_item_view_holder.*
import com.werb.library.link.LayoutID
import com.werb.glideman.CircleTransformation

@LayoutID(R.layout.layout_topic_bottom_tuota_item_view_holder)
class TipViewHolder(containerView: View) : MoreViewHolder<Tip>(containerView) {
    override fun bindData(data: Tip, payloads: List<Any>) {
        count.apply {
            text = formatIncome(data.outcome)
            // When findRankingColor yields null, no text colour or background is set here, so a
            // recycled view keeps whatever it had before.
            findRankingColor(data.outcome)?.let {
                textColor = Color.parseColor(it.text_color)
                count.setGradientBackground(floatArrayOf(dp2pxFloat(5F), dp2pxFloat(5F), dp2pxFloat(5F), dp2pxFloat(5F), dp2pxFloat(5F), dp2pxFloat(5F), 0F, 0F), Color.parseColor(it.bg_color))
            }
        }

        // The avatar URL gets a resize suffix that ImageUrlUtils computes from the avatar view,
        // and the default head drawable shows until the image loads.
        GlideLoader.with(containerView.context)
            .load("${data.tipper.avatar.url}${ImageUrlUtils.ossResizeSuffixForView(avatar)}")
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .transform(CircleTransformation())
            .into(avatar)

        if (data.more) {
            // INVISIBLE rather than GONE keeps the label's space in the layout while the icon is
            // shown.
            count.visibility = View.INVISIBLE
            more.visibility = View.VISIBLE
            more.setImageResource(R.drawable.svg_bottom_tips_item_more)
        } else {
            // Both branches set both views, because holders are reused and a previous bind may
            // have left either state.
            more.visibility = View.GONE
            count.visibility = View.VISIBLE
        }
    }
}
