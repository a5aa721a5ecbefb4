/*
 * Binds the profile header card. A shadow bitmap is built off the main thread and then posted back
 * to it, and the avatar gets a white circular border of width 2. The nickname's text size is
 * chosen after layout from its line count. The id field gets the fixed account_msg string whenever
 * no is non-null, and the card opens MyInfoActivity only if SessionStore.user was set at bind
 * time.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.me.MyInfoActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.getShadowBitmap as createShadowBitmap
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.glideman.CircleBorderTransformation

class UserInfoViewHolder(containerView: View) : MoreViewHolder<UserInfo>(containerView) {

    private val context = containerView.context

    override fun bindData(data: UserInfo, payloads: List<Any>) {
        // A new thread starts on every bind, and the bitmap is set through a Handler on the main
        // looper because views may only be touched on the UI thread.
        Thread(Runnable {
            val bitmap = itemView.context.createShadowBitmap()
            Handler(Looper.getMainLooper()).post {
                (a(R.id.shadow) as AppCompatImageView).setImageBitmap(bitmap)
            }
        }).start()

        GlideLoader.with(context)
                .load("${data.avatar?.url}${ImageUrlUtils.ossResizeSuffixForView(a(R.id.avatar) as AppCompatImageView)}")
                .transform(CircleBorderTransformation(2f, context.color(R.color.color_FFFFFF)))
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(a(R.id.avatar) as AppCompatImageView)

        (a(R.id.name) as EmojiAppCompatTextView).text = data.nickname

        (a(R.id.name) as EmojiAppCompatTextView).apply {
            // The line count is known only after layout, so this listener waits for the next
            // layout pass. It sets size 24 for two or more lines and 30 for exactly one, while
            // zero lines leaves the size as it was. It then removes itself so it runs once per
            // bind.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if ((a(R.id.name) as EmojiAppCompatTextView).lineCount >= 2) {
                        (a(R.id.name) as EmojiAppCompatTextView).setTextSize(24f)
                    } else if ((a(R.id.name) as EmojiAppCompatTextView).lineCount == 1) {
                        (a(R.id.name) as EmojiAppCompatTextView).setTextSize(30f)
                    }

                    (a(R.id.name) as EmojiAppCompatTextView).viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            })
        }

        data.no?.let {
            (a(R.id.id) as EmojiAppCompatTextView).text = context.string(R.string.account_msg)
        }

        if (SessionStore.user != null) {
            containerView.setOnClickListener {
                // The cast requires the view's context to be an Activity.
                MyInfoActivity.startMyInfoActivity(context as Activity)
            }
        }

    }
}
