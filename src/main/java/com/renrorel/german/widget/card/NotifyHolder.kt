/*
 * Renders one notification card from a NewNotify: a tinted background, the avatar of the user who
 * interacted, a title, and body and content texts built as rich text. The body and content views
 * are hidden when their text is empty. Tapping the container opens the notification's redirect
 * through DeepLinkRouter. That tap subscription is bound to the hosting activity's lifecycle.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.normalizeText
import com.renrorel.german.extension.notDoubleClick
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.NewNotify
import com.renrorel.german.model.body
import com.renrorel.german.model.content
import com.renrorel.german.model.title
import com.renrorel.german.network.autoDispose as bindToLifecycle
import com.renrorel.german.ui.common.RichTextConverter.buildRichText
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject

class NotifyHolder(containerView: View) : MoreViewHolder<NewNotify>(containerView) {

    /**
     * Filled by MoreInject under the key "identifier" and passed to buildRichText for both texts.
     */
    @MoreInject("identifier")
    private val identifier: String = ""

    /**
     * This context is later cast to AppCompatActivity for the lifecycle binding, so the holder
     * must sit inside such an activity or the cast throws.
     */
    private val context = containerView.context

    override fun bindData(data: NewNotify, payloads: List<Any>) {
        // mutate() gives this view its own drawable state before the filter is set. Without it,
        // the SRC_IN tint in colorCardBgLevel2 would also reach other views that share the same
        // background drawable.
        itemView.findViewById<LinearLayout>(ViewIds.linearLayout3).background.mutate().colorFilter =
            PorterDuffColorFilter(color(R.color.colorCardBgLevel2), PorterDuff.Mode.SRC_IN)
        // The avatar loads only when both interact and its avatar are non-null; otherwise the
        // avatar view is not touched.
        data.interact?.avatar?.run {
            GlideLoader.with(itemView.findViewById<AppCompatImageView>(ViewIds.avatar))
                .load(this + ImageUrlUtils.ossResizeSuffixForView(itemView.findViewById<AppCompatImageView>(ViewIds.avatar)))
                .placeholder(
                    R.drawable.svg_select_user_head_img_default_img
                ).transform(
                    CircleTransformation()
                ).into(itemView.findViewById<AppCompatImageView>(ViewIds.avatar))
        }

        itemView.findViewById<EmojiAppCompatTextView>(R.id.title).text = data.title()
        // Visibility follows whether body() is empty. The text is still set below, so an empty
        // body gives a hidden view holding empty rich text.
        data.body().isNotEmpty().run {
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.body).setVisible(this)
        }
        // The rich text takes the view's current text color, and three false flags are passed, the
        // last named clickable.
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.body).text = buildRichText(
            identifier, normalizeText(data.body()),
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.body).currentTextColor,
            false, false, clickable = false
        )

        data.content().isNotEmpty().run {
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.topic).setVisible(this)
        }
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.topic).text = buildRichText(
            identifier, normalizeText(data.content()),
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.topic).currentTextColor,
            false, false, clickable = false
        )
        // Taps go through notDoubleClick with a 1000 ms window. A null or empty redirect ends the
        // handler without any navigation.
        itemView.findViewById<ConstraintLayout>(ViewIds.container).notDoubleClick(1000L).subscribe {
            if (data.redirect.isNullOrEmpty()) return@subscribe

            DeepLinkRouter(itemView.findViewById<ConstraintLayout>(ViewIds.container).context).handleDeepLink(data.redirect)

        }.bindToLifecycle(context as AppCompatActivity)
        // Stores the bound notification as the item view's tag, so code that holds only the view
        // can read the item back.
        itemView.tag = data
    }
}
