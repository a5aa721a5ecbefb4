package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.request.RequestOptions
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.setVisible
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2
import com.werb.library.d.a_2

@a_2(a = R.layout.layout_text_and_avatar)
class TextAndAvatarHolder(containerView: View) : c_2<TextAndAvatar>(containerView) {
    /**
     * The text and avatar are set on every bind. The enabled state also controls whether the
     * right-hand icon is shown.
     */
    override fun a(data: TextAndAvatar, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(ViewIds.text).text = data.text
        // The same default head image is passed to both the b and c options.
        GlideLoader.with(containerView.findViewById<AppCompatImageView>(ViewIds.avatar))
                .load(data.avatar)
                .apply(RequestOptions().b(R.drawable.svg_select_user_head_img_default_img)
                        .c(R.drawable.svg_select_user_head_img_default_img)
                        .a(e()))
                .into(containerView.findViewById<AppCompatImageView>(ViewIds.avatar))
        // A disabled row also hides the right-hand icon, so enabled state and icon visibility
        // always match.
        containerView.isEnabled = data.isEnable
        containerView.findViewById<AppCompatImageView>(ViewIds.right).setVisible(data.isEnable)
        b(containerView)
    }
}
