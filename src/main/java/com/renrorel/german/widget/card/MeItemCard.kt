package com.renrorel.german.widget.card

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.NumberFormatUtils
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.setVisibleOrGone
import com.renrorel.german.model.MeItem
import com.renrorel.german.utils.isFeatureEnabled
import com.werb.library.c_2

class MeItemCard(containerView: View) : c_2<MeItem>(containerView) {

    /**
     * Both branches set the icon visibility and the same margins, so no value from an earlier bind
     * survives into this one.
     */
    override fun a(data: MeItem, payloads: List<Any>) {
        if (isFeatureEnabled()) {
            // With the feature on, the icon is hidden and the title gets a 25dp start margin in
            // its place (9dp when the icon shows).
            a().findViewById<AppCompatImageView>(ViewIds.icon).setVisibleOrGone(false)
            (a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = dp2px(25f)
            }
            (a().findViewById<AppCompatImageView>(ViewIds.right).layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = dp2px(8f)
                marginEnd = dp2px(24f)
            }
        } else {
            a().findViewById<AppCompatImageView>(ViewIds.icon).setVisibleOrGone(true)
            (a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = dp2px(9f)
            }
            (a().findViewById<AppCompatImageView>(ViewIds.right).layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = dp2px(9f)
                marginEnd = dp2px(21f)
            }
        }

        a().findViewById<AppCompatImageView>(ViewIds.icon).setImageResource(data.icon)
        a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).text = data.name
        // The old count view shows if either num or desc is present. The new style hides it again
        // below.
        a().findViewById<EmojiAppCompatTextView>(ViewIds.num).setVisibleOrGone(data.num != null || data.desc != null)

        if (data.newNumStyle) {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.num).setVisibleOrGone(false)

            // A null num clears and hides the badge, so no stale count from an earlier bind stays
            // on screen.
            val newNum = data.num?.let { NumberFormatUtils.formatBadgeCount(it) }
            if (newNum != null) {
                a().findViewById<EmojiAppCompatTextView>(ViewIds.newNum).text = newNum
                a().findViewById<EmojiAppCompatTextView>(ViewIds.newNum).setVisibleOrGone(true)
            } else {
                a().findViewById<EmojiAppCompatTextView>(ViewIds.newNum).text = ""
                a().findViewById<EmojiAppCompatTextView>(ViewIds.newNum).setVisibleOrGone(false)
            }

        } else {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.newNum).setVisibleOrGone(false)
            // When both num and desc are null, the old text is left in place, but the view was
            // already hidden above.
            data.num?.let {
                a().findViewById<EmojiAppCompatTextView>(ViewIds.num).text = it.toString()
            }
            // desc is applied after num, so desc wins when both are set.
            data.desc?.let {
                a().findViewById<EmojiAppCompatTextView>(ViewIds.num).text = it
            }
        }
        if (data.newVersion) {
            a().findViewById<AppCompatImageView>(ViewIds.newVersion).visibility = View.VISIBLE
        } else {
            a().findViewById<AppCompatImageView>(ViewIds.newVersion).visibility = View.GONE
        }
        // A hidden item keeps its place in the list with a height of 0dp, not 46dp.
        if (data.visible) {
            a().layoutParams.height = a().context.dp2px(46f)
        } else {
            a().layoutParams.height = a().context.dp2px(0f)
        }
        a().tag = data
        b(a())
    }

}
