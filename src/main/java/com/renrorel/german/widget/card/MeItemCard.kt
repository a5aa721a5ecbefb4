/*
 * Binds a MeItem row. A feature flag picks one of two margin setups and whether the leading icon
 * shows. The item then sets the icon, name, count or description, new-version marker and row
 * height. Visibility is set in both branches of each choice, because a recycled holder keeps
 * whatever state its last item left behind. The bound item is stored as the view tag, and the row
 * is registered for clicks.
 */
package com.renrorel.german.widget.card

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.formatBadgeCount
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.model.MeItem
import com.renrorel.german.utils.isFeatureEnabled
import com.werb.library.MoreViewHolder

class MeItemCard(containerView: View) : MoreViewHolder<MeItem>(containerView) {

    override fun bindData(data: MeItem, payloads: List<Any>) {
        // With the flag on, the icon is hidden, the title starts 25dp in and the right view gets
        // 8dp start and 24dp end. With it off, the icon shows and those margins become 9dp, 9dp
        // and 21dp.
        if (isFeatureEnabled()) {
            containerView.findViewById<AppCompatImageView>(R.id.icon).setVisibleOrGone(false)
            (containerView.findViewById<EmojiAppCompatTextView>(R.id.titleText).layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = dp2px(25f)
            }
            (containerView.findViewById<AppCompatImageView>(R.id.right).layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = dp2px(8f)
                marginEnd = dp2px(24f)
            }
        } else {
            containerView.findViewById<AppCompatImageView>(R.id.icon).setVisibleOrGone(true)
            (containerView.findViewById<EmojiAppCompatTextView>(R.id.titleText).layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = dp2px(9f)
            }
            (containerView.findViewById<AppCompatImageView>(R.id.right).layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = dp2px(9f)
                marginEnd = dp2px(21f)
            }
        }

        containerView.findViewById<AppCompatImageView>(R.id.icon).setImageResource(data.icon)
        containerView.findViewById<EmojiAppCompatTextView>(R.id.titleText).text = data.name
        // num is made visible when either a count or a description exists. The newNumStyle branch
        // below may still hide it.
        containerView.findViewById<EmojiAppCompatTextView>(R.id.num).setVisibleOrGone(data.num != null || data.desc != null)

        if (data.newNumStyle) {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.num).setVisibleOrGone(false)

            // formatBadgeCount runs only on a non-null count. A null count clears and hides
            // newNum, so a reused row shows no stale badge.
            val newNum = data.num?.let { formatBadgeCount(it) }
            if (newNum != null) {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.newNum).text = newNum
                containerView.findViewById<EmojiAppCompatTextView>(R.id.newNum).setVisibleOrGone(true)
            } else {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.newNum).text = ""
                containerView.findViewById<EmojiAppCompatTextView>(R.id.newNum).setVisibleOrGone(false)
            }

        } else {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.newNum).setVisibleOrGone(false)
            data.num?.let {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.num).text = it.toString()
            }
            // When both num and desc are set, desc is written last and wins. For example, num 3
            // with desc "New" shows "New".
            data.desc?.let {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.num).text = it
            }
        }
        if (data.newVersion) {
            containerView.findViewById<AppCompatImageView>(R.id.newVersion).visibility = View.VISIBLE
        } else {
            containerView.findViewById<AppCompatImageView>(R.id.newVersion).visibility = View.GONE
        }
        // Rows marked not visible stay in the list but take zero height, while visible rows are
        // 46dp tall.
        if (data.visible) {
            containerView.layoutParams.height = containerView.context.dp2px(46f)
        } else {
            containerView.layoutParams.height = containerView.context.dp2px(0f)
        }
        // The tag lets code that holds only this view read the bound MeItem back.
        containerView.tag = data
        addOnClickListener(containerView)
    }

}
