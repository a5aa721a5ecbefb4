/*
 * Binds one text block. It resets the content view to plain styling, then applies size, boldness,
 * colour, indent and a quote bar according to the text type. Next it sets centre or start
 * alignment. Last, it fills in the rich text built with the injected prefix. Because holders are
 * reused, every style a type may change is reset or set again on each bind.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.model.TextType
import com.renrorel.german.model.TopicText
import com.renrorel.german.ui.common.RichTextConverter.buildRichText
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class TextCell(containerView: View) : MoreViewHolder<TopicText>(containerView) {
    private val context: Context = containerView.context

    /**
     * Injected by the adapter library under "identifier" and passed to buildRichText.
     */
    @MoreInject("identifier")
    private var prefix: String = ""

    override fun bindData(data: TopicText, payloads: List<Any>) {
        // These defaults clear the quote styling (grey colour, left indent, visible bar) that a
        // previous QUOTE binding may have left.
        containerView.findViewById<FrameLayout>(ViewIds.quote_line).visibility = View.GONE
        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content)
            .setTextColor(context.color(R.color.color_404452))
        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).setPadding(0, 0, 0, 0)

        when (data.type) {
            TextType.H1 -> {
                containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                // Fake bold draws thicker strokes with the current typeface instead of needing a
                // bold font.
                containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).paint.isFakeBoldText = true
            }
            TextType.H2 -> {
                containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).paint.isFakeBoldText = true
            }
            TextType.P -> {
                containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).paint.isFakeBoldText = false
            }
            TextType.QUOTE -> {
                containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).paint.isFakeBoldText = false
                containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).setTextColor(context.color(R.color.colorAssistText))
                // The 15dp left padding leaves room for the quote_line bar shown next.
                containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).setPadding(context.dp2px(15f), 0, 0, 0)
                containerView.findViewById<FrameLayout>(ViewIds.quote_line).visibility = View.VISIBLE
            }
            else -> {
            }
        }
        // Both are set. The layout gravity places the view inside its FrameLayout parent, and the
        // text gravity aligns lines within the view. Both are needed for short and multi-line text
        // to centre.
        if (data.isCenter) {
            (containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).layoutParams as FrameLayout.LayoutParams).gravity =
                Gravity.CENTER
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).gravity =
                Gravity.CENTER
        } else {
            (containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).layoutParams as FrameLayout.LayoutParams).gravity =
                Gravity.START
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).gravity =
                Gravity.START
        }

        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.content).text =
            buildRichText(prefix, data.content, context.color(R.color.colorContentText), enableSpannable = true)
    }
}
