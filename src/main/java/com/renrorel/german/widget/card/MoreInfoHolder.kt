/*
 * Tints the next button and the two dot labels of a more-info row from a ThemeColor, then makes
 * the whole row clickable.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.ThemeColor
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_topic_preview_more_info)
class MoreInfoHolder(containerView: View) : MoreViewHolder<ThemeColor>(containerView) {

    override fun bindData(data: ThemeColor, payloads: List<Any>) {
        itemView.findViewById<AppCompatTextView>(ViewIds.next_button).setTextColor(data.color())
        // The dot labels use color("1A"), a variant of the same theme color, while the button uses
        // plain color().
        itemView.findViewById<AppCompatTextView>(ViewIds.tvDotsLeft).setTextColor(data.color("1A"))
        itemView.findViewById<AppCompatTextView>(ViewIds.tvDotsRight).setTextColor(data.color("1A"))
        addOnClickListener(itemView)
    }
}
