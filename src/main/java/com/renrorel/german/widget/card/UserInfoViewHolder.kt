package com.renrorel.german.widget.card

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.getColor2
import com.renrorel.german.extension.getString3
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.me.MyInfoActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.createShadowBitmap
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.c_2

class UserInfoViewHolder(containerView: View) : c_2<UserInfo>(containerView) {

    private val context = containerView.context

    override fun a(data: UserInfo, payloads: List<Any>) {
        // The shadow bitmap is built on a worker thread. It is posted back to the main looper
        // because views may only be changed on the UI thread.
        Thread(Runnable {
            val bitmap = itemView.context.createShadowBitmap()
            Handler(Looper.getMainLooper()).post {
                (a(ViewIds.Id.shadow) as AppCompatImageView).setImageBitmap(bitmap)
            }
        }).start()

        GlideLoader.with(context)
                .load("${data.avatar?.url}${ImageUrlUtils.getSizeSuffix(a(ViewIds.Id.avatar) as AppCompatImageView)}")
                .transform(com.werb.a.b(2f, context.getColor2(R.color.color_FFFFFF)))
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(a(ViewIds.Id.avatar) as AppCompatImageView)

        (a(ViewIds.Id.name) as EmojiAppCompatTextView).text = data.nickname

        (a(ViewIds.Id.name) as EmojiAppCompatTextView).apply {
            // The line count is known only after layout. The listener runs once, then removes
            // itself, so a two-line name drops to 24f and a single line uses 30f. A zero line
            // count leaves the size unchanged.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if ((a(ViewIds.Id.name) as EmojiAppCompatTextView).lineCount >= 2) {
                        (a(ViewIds.Id.name) as EmojiAppCompatTextView).setTextSize(24f)
                    } else if ((a(ViewIds.Id.name) as EmojiAppCompatTextView).lineCount == 1) {
                        (a(ViewIds.Id.name) as EmojiAppCompatTextView).setTextSize(30f)
                    }

                    (a(ViewIds.Id.name) as EmojiAppCompatTextView).viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            })
        }

        // Only the presence of no matters; the shown text is a fixed string. When no is null the
        // previous text stays.
        data.no?.let {
            (a(ViewIds.Id.id) as EmojiAppCompatTextView).text = getString3(context, R.string.account_msg)
        }

        // The click opens the profile only for a logged-in session. The context must be an
        // Activity, or the cast throws.
        if (SessionStore.user != null) {
            a().setOnClickListener {
                MyInfoActivity.startMyInfoActivity(context as Activity)
            }
        }

    }
}
