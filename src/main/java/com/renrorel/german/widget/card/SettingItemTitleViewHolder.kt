/*
 * Binds a SettingItemTitle row: it sets the title text, highlighting <em> segments when present,
 * then styles the row by matching the title against fixed string resources. Per-item fields
 * applied afterwards (background color, text size, text color and line height) override whatever
 * the matched branch chose. The coterie theme color used for highlighting comes from
 * SingleCoterieCache, keyed by the injected coterieId.
 */
package com.renrorel.german.widget.card

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color as getColor
import com.renrorel.german.extension.string as getString
import com.renrorel.german.extension.color as resColor
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.widget.card.TextHighlighter
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject

class SettingItemTitleViewHolder(containerView: View) : MoreViewHolder<SettingItemTitle>(containerView) {

    private val context = itemView.context

    /**
     * Injected under the key "identifier". It starts empty, and the cache lookup below receives
     * the empty id until it is set.
     */
    @MoreInject("identifier")
    private var coterieId: String = ""

    override fun bindData(data: SettingItemTitle, payloads: List<Any>) {

        // <em> parts of the title are highlighted in the coterie's theme color
        if (data.title.contains("<em>")) {
            // If the coterie isn't cached or has no theme color, the text's own color highlights
            // it, so a recycled row never keeps the previous item's title.
            SingleCoterieCache.getCoterie(coterieId)?.`space`?.theme_color?.let {
                itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).text = TextHighlighter.highlight(data.title, it.color(), true)
            } ?: itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).apply { text = TextHighlighter.highlight(data.title, currentTextColor, true) }
        } else {
            itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).text = data.title
        }

        // Matches the raw title, markup included, against string resources, so a title gets a
        // branch's styling only when it equals the resource text exactly; any other title falls to
        // the else branch.
        when (data.title) {
            getString(R.string.select_user_add) -> {
                itemView.setBackgroundColor(R.color.colorWindowBg.getColor())
                itemView.isEnabled = true
                itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).typeface = Typeface.DEFAULT_BOLD
                // Row height is 72dp converted to pixels, and the title is stretched to fill it.
                itemView.layoutParams.height = context.dp2px(72F)
                itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).layoutParams.height =ViewGroup.LayoutParams.MATCH_PARENT

            }
            // The second case matches only after use_computer_to_edit is formatted with
            // AppUrlConfig.uvwAppHost, so the title must contain that exact host.
            getString(R.string.punch_bottom_text), getString(R.string.use_computer_to_edit).format(AppUrlConfig.uvwAppHost) -> {
                itemView.setBackgroundColor(R.color.colorWindowGreyBg.getColor())
                itemView.isEnabled = false
                itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).typeface = Typeface.DEFAULT
                // Adds 9px of extra spacing per line with a multiplier of 1; a non-zero lineHeight
                // below replaces it.
                itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).setLineSpacing(9F,1f)
            }
            getString(R.string.label_setting_desc), getString(R.string.label_setting_desc2), getString(R.string.punch_notice_text) -> {
                itemView.setBackgroundColor(context.resColor(R.color.colorWindowGreyBg))
                itemView.isEnabled = false
                itemView.setPadding(context.dp2px(26F), context.dp2px(10F), context.dp2px(24F), context.dp2px(0F))
                itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).typeface = Typeface.DEFAULT
            }
            getString(R.string.main_navigation) -> {
                itemView.setBackgroundColor(context.resColor(R.color.colorWindowGreyBg))
                itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).typeface = Typeface.DEFAULT_BOLD
            }
            else -> {
                itemView.setBackgroundColor(R.color.colorWindowBg.getColor())
                itemView.isEnabled = true
                itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).typeface = Typeface.DEFAULT_BOLD
            }
        }
        // Runs after the when block, so an item's own background color wins over the branch's
        // color.
        data.backgroundColor?.let {
            itemView.setBackgroundColor(it)
        }
        itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).textSize = data.size
        itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).setTextColor(data.color)
        // Zero keeps the current spacing; for example, a lineHeight of 6 gives 6px of extra
        // spacing with a multiplier of 1.
        if (data.lineHeight != 0) {
            itemView.findViewById<EmojiAppCompatTextView>(R.id.titleText).setLineSpacing(data.lineHeight.toFloat(), 1f)
        }

        // Registers the whole row through MoreViewHolder's addOnClickListener on every bind.
        addOnClickListener(itemView)

    }

}
