/*
 * Binds a row with a title, a subtitle, a round avatar and an optional chat-type badge.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import kotlinx.android.synthetic.main.layout_avatar_title_sub.*

@LayoutID(R.layout.layout_avatar_title_sub)
class AvatarTitleWithSubHolder(containerView: View) : MoreViewHolder<AvatarTitleWithSub>(containerView) {

    // Each bind resets every view, so a recycled holder keeps nothing from the item it showed
    // before.
    override fun bindData(data: AvatarTitleWithSub, payloads: List<Any>) {
        title.text = data.title
        subTitle.text = data.subTitle
        // The avatar shows the placeholder until the image loads, and CircleTransformation crops
        // it to a circle.
        GlideLoader.with(containerView)
                .load(data.avatar)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation())
                .into(avatar)

        // Registers the whole row with the adapter's click handling.
        addOnClickListener(containerView)

        // Only one badge can show, picked in the order priva, vip, allMember: an item with both
        // priva and vip shows the private badge, and an item with none of the three hides the
        // badge view.
        when {
            data.priva -> {
                priva.visibility = View.VISIBLE
                priva.background = containerView.context.getSvgDrawable(R.drawable.svg_chat_type_private)
            }
            data.vip -> {
                priva.visibility = View.VISIBLE
                priva.background = containerView.context.getSvgDrawable(R.drawable.svg_chat_type_vip)
            }
            data.allMember -> {
                priva.visibility = View.VISIBLE
                priva.background = containerView.context.getSvgDrawable(R.drawable.svg_chat_type_all)
            }
            else -> priva.visibility = View.GONE
        }
    }
}
