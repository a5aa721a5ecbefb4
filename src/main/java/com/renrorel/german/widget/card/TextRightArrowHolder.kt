/*
 * Binds a SettingItemText to a settings row built from layout_text_right_arrow. The title's text,
 * size and color come from the item, and the arrow and click handling follow isEnable.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.isVisibility as showIf
import com.renrorel.german.model.SettingItemText
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_text_right_arrow)
class TextRightArrowHolder(containerView: View) : MoreViewHolder<SettingItemText>(containerView) {

    override fun bindData(data: SettingItemText, payloads: List<Any>) {

        containerView.findViewById<EmojiAppCompatTextView>(R.id.titleText)?.text = data.text
        containerView.findViewById<EmojiAppCompatTextView>(R.id.titleText)?.textSize = data.size
        containerView.findViewById<EmojiAppCompatTextView>(R.id.titleText)?.setTextColor(data.color)
        containerView.findViewById<AppCompatImageView>(R.id.right)?.showIf(data.isEnable)

        // Holders are reused, so the disabled branch sets a listener that does nothing. This
        // replaces any click listener an earlier enabled bind left on the row.
        if (data.isEnable)
            addOnClickListener(containerView)
        else
            containerView.setOnClickListener(NoOpClickListener)
    }

    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }
}
