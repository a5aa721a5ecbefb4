/*
 * Renders one paragraph of topic body text in a ClickTextView2, styled by its TextType. Each bind
 * first resets the quote line, text color and bold flag. It then applies the type's size and
 * weight: P and QUOTE at 15dp regular, H1 at 18dp bold and H2 at 16dp bold. QUOTE also shows the
 * quote line and uses the assist text color. Alignment follows isCenter, and finally
 * RichTextConverter builds the spanned text using the coterie's theme color.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R as ViewIds
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.color
import com.renrorel.german.model.TextType
import com.renrorel.german.model.TopicText
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.widget.ClickTextView2
import com.renrorel.german.widget.CopyPopupWindow
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

/**
 * 正文 P、H1、H2、QUOTE
 */
@LayoutID(R.layout.layout_view_topic_detail_text)
class TopicTextHolder(containerView: View) :
    MoreViewHolder<TopicText>(containerView) {

    /**
     * Taken once from the container view and reused for color lookups and the popup.
     */
    private val context = containerView.context

    @MoreInject("identifier")
    private var coterieIdentifier: String = ""

    /**
     * The CopyPopupWindow is built only on first access, with the holder's context.
     */
    private val pop: CopyPopupWindow by lazy {
        CopyPopupWindow(context)
    }

    override fun bindData(data: TopicText, payloads: List<Any>) {
        // These resets run before the type branch, so a QUOTE or heading style set by an earlier
        // bind of this holder does not carry over.
        containerView.findViewById<FrameLayout>(ViewIds.id.quote_line).visibility = View.GONE
        containerView.findViewById<ClickTextView2>(R.id.content).setTextColor(context.color(R.color.colorContentText))
        containerView.findViewById<ClickTextView2>(ViewIds.id.content).paint.isFakeBoldText = false
        // Any other TextType falls to the empty branch and keeps the reset color, regular weight
        // and hidden quote line.
        when (data.type) {
            TextType.P -> {
                containerView.findViewById<ClickTextView2>(ViewIds.id.content).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                containerView.findViewById<ClickTextView2>(ViewIds.id.content).paint.isFakeBoldText = false
            }
            TextType.H1 -> {
                containerView.findViewById<ClickTextView2>(ViewIds.id.content).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                containerView.findViewById<ClickTextView2>(ViewIds.id.content).paint.isFakeBoldText = true
            }
            TextType.H2 -> {
                containerView.findViewById<ClickTextView2>(ViewIds.id.content).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                containerView.findViewById<ClickTextView2>(ViewIds.id.content).paint.isFakeBoldText = true
            }
            TextType.QUOTE -> {
                containerView.findViewById<ClickTextView2>(ViewIds.id.content).paint.isFakeBoldText = false
                containerView.findViewById<ClickTextView2>(ViewIds.id.content).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                containerView.findViewById<FrameLayout>(ViewIds.id.quote_line).visibility = View.VISIBLE
                containerView.findViewById<ClickTextView2>(R.id.content).setTextColor(context.color(R.color.colorAssistText))
            }
            else -> {
            }
        }
        // Gravity is written in both branches: CENTER when isCenter is true, START otherwise.
        if (data.isCenter) {
            containerView.findViewById<ClickTextView2>(ViewIds.id.content).gravity = Gravity.CENTER
        } else {
            containerView.findViewById<ClickTextView2>(ViewIds.id.content).gravity = Gravity.START
        }
        // If the coterie is not cached or has no theme color, the accent color is used, so the
        // content is set on every bind and never shows text from an earlier item.
        var coterieDetail: CoterieDetailResponse? = SingleCoterieCache.instance.getCoterie(coterieIdentifier)
        // For example, a cached space with theme_color set uses that color, while an uncached
        // coterie falls back to colorAccent.
        var color = coterieDetail?.space?.theme_color?.color() ?: context.color(R.color.colorAccent)

        // The space's own identifier is preferred when the coterie is cached; otherwise the
        // injected coterieIdentifier is passed.
        val spanText = RichTextConverter.buildRichText(coterieDetail?.space?.identifier ?: coterieIdentifier, data.content, color)
        containerView.findViewById<ClickTextView2>(ViewIds.id.content).text = spanText
    }
}
