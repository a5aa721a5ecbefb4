/*
 * Binds a UserInfo header. It shows the nickname sized by its length and the number prefixed with
 * "ID". The avatar is loaded through Glide with a resize suffix, a white circular border and a
 * default placeholder. A shadow bitmap is built once per holder on a background thread and posted
 * to the main thread, independent of whatever data is bound later.
 */
package com.renrorel.german.widget.card

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.getShadowBitmap as createShadowBitmap
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.glideman.CircleBorderTransformation

class UserInfoCard(containerView: View) : MoreViewHolder<UserInfo>(containerView) {

    init {
        // The shadow bitmap is built off the main thread and then shown on it
        Thread {
            val bitmap = itemView.context.createShadowBitmap()
            // Views may only be changed on the main thread, so the bitmap is handed over through a
            // main-looper Handler. The post may run before or after the first bindData.
            Handler(Looper.getMainLooper()).post {
                containerView.findViewById<AppCompatImageView>(R.id.shadow).setImageBitmap(bitmap)
            }
        }.start()
    }

    override fun bindData(data: UserInfo, payloads: List<Any>) {
        containerView.findViewById<EmojiAppCompatTextView>(R.id.name).let {
            it.text = data.nickname
            // Names longer than 8 characters drop from 22sp to 17sp. For example, a 9-character
            // nickname shows at 17.
            if (data.nickname.length > 8) {
                it.textSize = 17f
            } else {
                it.textSize = 22f
            }
        }
        containerView.findViewById<EmojiAppCompatTextView>(R.id.id).text = "ID ${data.no}"
        GlideLoader.with(containerView.context)
            .load(data.avatar?.url + ImageUrlUtils.ossResizeSuffixForView(containerView.findViewById(R.id.avatar)))
            .transform(CircleBorderTransformation(2f, containerView.context.color(R.color.color_FFFFFF)))
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(containerView.findViewById<AppCompatImageView>(R.id.avatar))
    }
}
