/*
 * Binds a CoterieSettingTitleData to a title row. It writes the text, size, color and typeface to
 * the titleText view, and applies the optional background, padding and width fields only when they
 * are present. It then shows or hides the dot image and registers the whole row for clicks with
 * the adapter.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.isVisibility as setVisible
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_coterie_setting_title)
class CoterieSettingTitleHolder(containerView: View)
    : MoreViewHolder<CoterieSettingTitleData>(containerView) {

    override fun bindData(data: CoterieSettingTitleData, payloads: List<Any>) {
        // The enable flag goes on the row itself, which is also the view registered for clicks
        // below.
        containerView.isEnabled = data.enable
        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText).text = data.title
        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText).textSize = data.size
        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText).setTextColor(data.color)
        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText).typeface = data.typeface
        // marginLeft becomes left padding on the container, and the other three sides are set to 0
        // on every bind.
        containerView.setPadding(data.marginLeft, 0, 0, 0)

        // A background color is applied to both the text and the container, so the row shows a
        // single color.
        data.backgroundColor?.let {
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText).setBackgroundColor(it)
            containerView.setBackgroundColor(it)
        }
        data.background?.let {
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText).background = it
        }

        data.padding?.let {
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText).setPadding(it.left, it.top, it.right, it.bottom)
        }

        // widthWrap is nullable, so null is treated the same as false and the width is left as the
        // layout defines it.
        if (data.widthWrap == true) {
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText).layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        containerView.findViewById<AppCompatImageView>(ViewIds.dot).setVisible(data.dot)

        addOnClickListener(containerView)
    }
}
