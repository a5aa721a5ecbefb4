/*
 * Binds a row with a text label and a round avatar. Glide loads the avatar, showing the default
 * head image while loading and on error. The isEnable flag both enables the row and shows or hides
 * the right-hand arrow, and the row is registered for clicks.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.request.RequestOptions
import com.renrorel.german.R
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_text_and_avatar)
class TextAndAvatarHolder(containerView: View) : MoreViewHolder<TextAndAvatar>(containerView) {
    override fun bindData(data: TextAndAvatar, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(ViewIds.text).text = data.text
        // The same default head image is passed to both the placeholder and error options.
        GlideLoader.with(containerView.findViewById<AppCompatImageView>(ViewIds.avatar))
                .load(data.avatar)
                .apply(RequestOptions().placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .error(R.drawable.svg_select_user_head_img_default_img)
                        .transform(CircleTransformation()))
                .into(containerView.findViewById<AppCompatImageView>(ViewIds.avatar))
        // One flag drives both states, so a disabled row never shows the right arrow.
        containerView.isEnabled = data.isEnable
        containerView.findViewById<AppCompatImageView>(ViewIds.right).setVisible(data.isEnable)
        // The whole row is the click target, and its enabled state is set just above.
        addOnClickListener(containerView)
    }
}
