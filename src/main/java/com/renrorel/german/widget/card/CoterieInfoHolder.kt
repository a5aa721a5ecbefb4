/*
 * Fills a coterie info card from a Coterie: its name, the admin's round avatar, a formatted
 * creation line and an optional description. Each bind looks the views up by id again, then
 * registers the whole item view for clicks.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils.formatHourOfTimestamp
import com.renrorel.german.extension.string
import com.renrorel.german.model.Coterie
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_topic_preview_coterie_info)
class CoterieInfoHolder(containerView: View) : MoreViewHolder<Coterie>(containerView) {

    override fun bindData(data: Coterie, payloads: List<Any>) {
        val context = itemView.context
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.coterie_name).text = data.name
        // The image URL is the admin avatar URL with a resize suffix taken from the icon view. The
        // image is cropped to a circle and shows the default head image as its placeholder.
        GlideLoader.with(context).load(
            data.admin?.avatar?.url + ImageUrlUtils.ossResizeSuffixForView(itemView.findViewById<AppCompatImageView>(ViewIds.coterie_icon))
        ).transform(
            CircleTransformation()).placeholder(R.drawable.svg_select_user_head_img_default_img).into(
            itemView.findViewById<AppCompatImageView>(ViewIds.coterie_icon)
        )
        // The coterie_create_info format string gets three arguments in this order: admin
        // nickname, created_ts passed through formatHourOfTimestamp, then users_count. Its
        // placeholders must match that order and those types.
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.coterie_info).text = String.format(
            context.string(
                R.string.coterie_create_info
            ),
            data.admin?.nickname,
            formatHourOfTimestamp(data.created_ts),
            data.users_count
        )
        val description = data.formatDescription()
        // A null or empty description sets the view to GONE, so it takes no space. Each branch
        // sets visibility because a recycled holder may still show the other state.
        if (description != null && description.isNotEmpty()) {
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.coterie_desc).run {
                visibility = View.VISIBLE
                text = description
            }

        } else {
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.coterie_desc).run {
                visibility = View.GONE
            }
        }
        // Hands the whole item view to addOnClickListener, which comes from MoreViewHolder.
        addOnClickListener(itemView)
    }
}
