/*
 * Builds the text pieces of a feed card's label row. partitionSpan and labelSpans both go through
 * clickable, which wraps the text in a ClickableSpan, colours it, removes the underline and
 * appends two spaces so that consecutive pieces stay apart. As with any ClickableSpan, taps reach
 * the listener only if the TextView showing the text has a link movement method.
 */
package com.renrorel.german.widget.card

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.model.Label
import com.renrorel.german.model.Partition
import com.renrorel.german.utils.ImageUrlUtils

/**
 * Pieces of the topic feed card: the image size suffix of an avatar and the tappable partition
 * and label texts of the card's label row ("partition  #label1  #label2").
 */
object FeedHelper {

    /**
     * Forwards to ImageUrlUtils, which picks the suffix from the view's size.
     */
    fun imageSizeSuffix(view: View): String = ImageUrlUtils.ossResizeSuffixForView(view)

    /** The partition's name; a tap goes to [listener]. */
    fun partitionSpan(partition: Partition, listener: View.OnClickListener): CharSequence =
        clickable(partition.name, MyApp.instance.color(R.color.colorAccent)) { listener.onClick(it) }

    /** Each label as "#name"; a tap on one goes to [listener] with that label. */
    fun labelSpans(labels: List<Label>, listener: OnLabelClickListener): CharSequence {
        // An empty label list yields an empty builder.
        val builder = SpannableStringBuilder()
        labels.forEach { label ->
            builder.append(clickable("#${label.name}", MyApp.instance.color(R.color.colorAssistText)) {
                listener.onLabelClick(label)
            })
        }
        return builder
    }

    private fun clickable(text: String, color: Int, onClick: (View) -> Unit): CharSequence {
        val builder = SpannableStringBuilder(text)
        // The span covers only the text, not the two spaces appended after it, so the gap between
        // pieces cannot be tapped. For example, "#a" is spanned over 0 to 2 of the four-character
        // "#a  ". EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at its edges.
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick(widget)

            override fun updateDrawState(ds: TextPaint) {
                // The default link colour and underline are replaced by the given colour and no
                // underline.
                ds.color = color
                ds.isUnderlineText = false
            }
        }, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder.append("  ")
    }
}
