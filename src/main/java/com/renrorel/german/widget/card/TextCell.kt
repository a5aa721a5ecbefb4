package com.renrorel.german.widget.card

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.getColor2
import com.renrorel.german.model.TextType
import com.renrorel.german.model.TopicText
import com.renrorel.german.ui.common.buildRichText
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class TextCell(containerView: View) : MoreViewHolder<TopicText>(containerView) {
    private val context: Context = containerView.context

    @MoreInject("identifier")
    private var prefix: String = ""

    override fun bindData(data: TopicText, payloads: List<Any>) {
        // Quote line, colour and padding are reset on every bind. A reused cell that last showed a
        // QUOTE would otherwise keep its styling; the QUOTE branch reapplies it.
        containerView.findViewById<FrameLayout>(R.id.quote_line).visibility = View.GONE
        containerView.findViewById<EmojiAppCompatTextView>(R.id.content)
            .setTextColor(context.getColor2(R.color.color_404452))
        containerView.findViewById<EmojiAppCompatTextView>(R.id.content).setPadding(0, 0, 0, 0)

        when (data.type) {
            TextType.H1 -> {
                // Sizes are in dip: H1 18, H2 16, P and QUOTE 15.
                containerView.findViewById<EmojiAppCompatTextView>(R.id.content).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                // Every listed branch sets isFakeBoldText explicitly because the paint keeps its
                // state across binds.
                containerView.findViewById<EmojiAppCompatTextView>(R.id.content).paint.isFakeBoldText = true
            }
            TextType.H2 -> {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.content).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                containerView.findViewById<EmojiAppCompatTextView>(R.id.content).paint.isFakeBoldText = true
            }
            TextType.P -> {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.content).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                containerView.findViewById<EmojiAppCompatTextView>(R.id.content).paint.isFakeBoldText = false
            }
            TextType.QUOTE -> {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.content).paint.isFakeBoldText = false
                containerView.findViewById<EmojiAppCompatTextView>(R.id.content).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                containerView.findViewById<EmojiAppCompatTextView>(R.id.content).setTextColor(context.getColor2(R.color.colorAssistText))
                // Indents the text 15dp while quote_line is visible.
                containerView.findViewById<EmojiAppCompatTextView>(R.id.content).setPadding(context.dp2px(15f), 0, 0, 0)
                containerView.findViewById<FrameLayout>(R.id.quote_line).visibility = View.VISIBLE
            }
            else -> {
            }
        }
        // Two gravities are set: the view's position inside its FrameLayout and the text's
        // alignment within the view. Both branches assign them so a reused cell drops the previous
        // alignment.
        if (data.isCenter) {
            (containerView.findViewById<EmojiAppCompatTextView>(R.id.content).layoutParams as FrameLayout.LayoutParams).gravity =
                Gravity.CENTER
            containerView.findViewById<EmojiAppCompatTextView>(R.id.content).gravity =
                Gravity.CENTER
        } else {
            (containerView.findViewById<EmojiAppCompatTextView>(R.id.content).layoutParams as FrameLayout.LayoutParams).gravity =
                Gravity.START
            containerView.findViewById<EmojiAppCompatTextView>(R.id.content).gravity =
                Gravity.START
        }

        containerView.findViewById<EmojiAppCompatTextView>(R.id.content).text =
            buildRichText(prefix, data.content, context.getColor2(R.color.colorContentText), enableSpannable = true)
    }
}
