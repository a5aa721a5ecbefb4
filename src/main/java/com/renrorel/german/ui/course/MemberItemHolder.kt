/*
 * Fills one member card with a user's avatar and nickname and opens that user's profile when
 * tapped. Each bind rebuilds the card background, starts a Glide load for the avatar, and sets a
 * click listener that passes the injected identifier and the bound UserInfo to
 * ProfileActivity.launch.
 */
package com.renrorel.german.ui.course

import com.renrorel.german.R as ViewIds
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.item_course_detail_member)
class MemberItemHolder(
    containerView: View
) :
    MoreViewHolder<UserInfo>(containerView) {
    @MoreInject("identifier")
    var identifier = ""
        private set
    override fun bindData(data: UserInfo, payloads: List<Any>) {
        // The background drawable is made from 8dp converted to pixels and the grey window colour,
        // on every bind.
        containerView.background =
            containerView.context.createGradientDrawable(dp2pxFloat(8f),
                color(R.color.colorWindowGreyBg)
            )
        // The request URL is the avatar URL with a size suffix computed from the avatar view
        // itself; the default head image shows as placeholder and CircleTransformation is applied
        // to the loaded image.
        GlideLoader.requestFor(containerView.findViewById<AppCompatImageView>(ViewIds.id.avatar))
            .load(data.avatar.url + ImageUrlUtils.ossResizeSuffixForView(containerView.findViewById<AppCompatImageView>(ViewIds.id.avatar)))
            .transform(CircleTransformation())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(containerView.findViewById<AppCompatImageView>(ViewIds.id.avatar))
        containerView.findViewById<AppCompatTextView>(ViewIds.id.tvNickName).text = data.nickname

        // The cast requires the hosting context to be an AppCompatActivity; user is passed by name
        // alongside the injected identifier.
        containerView.setOnClickListener {
            ProfileActivity.launch(
                containerView.context as AppCompatActivity,
                identifier,
                user = data
            )
        }
    }
}
