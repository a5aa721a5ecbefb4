/*
 * Binds a TitleColor menu entry. The title goes into the menu text, its colour is chosen from that
 * text, and the entry is stored as the view tag and registered for clicks.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.TitleColor
import com.werb.library.MoreViewHolder

class MenuFeedCard(containerView: View) : MoreViewHolder<TitleColor>(containerView) {
    private val context: Context = containerView.context

    override fun bindData(data: TitleColor, payloads: List<Any>) {
        containerView.findViewById<EmojiAppCompatTextView>(R.id.menu).apply {
            text = data.title
            // Titles equal to the localized delete or cancel strings get fixed colours, overriding
            // data.color. Other titles use data.color, and a null colour keeps whatever colour the
            // view already had.
            when (this.text) {
                this@MenuFeedCard.context.string(R.string.delete) -> setTextColor(this@MenuFeedCard.context.color(R.color.colorAccent))
                this@MenuFeedCard.context.string(R.string.cancel) -> setTextColor(this@MenuFeedCard.context.color(R.color.colorAssistText))
                else -> data.color?.let { setTextColor(it) }
            }
        }
        containerView.tag = data
        addOnClickListener(containerView)
    }
}
