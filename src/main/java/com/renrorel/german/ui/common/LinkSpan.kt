/*
 * A ClickableSpan whose look and tap behaviour are fixed when it is built; the text view calls
 * updateDrawState when drawing and onClick on a tap.
 */
package com.renrorel.german.ui.common

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.utils.ToastUtils

/**
 * A link in rich text, drawn in [color] (bold when [bold]) without underline. A tap opens [url] in the app's browser;
 * where the reader may not open it ([clickable] false, e.g. not a member of space [identifier]) a tap only says so.
 */
class LinkSpan(
    val identifier: String,
    val url: String,
    private val color: Int,
    private val bold: Boolean,
    private val clickable: Boolean,
    private val clickToast: Boolean
) : ClickableSpan() {

    override fun onClick(widget: View) {
        // When the span is not clickable and clickToast is false, a tap does nothing at all.
        if (clickable) {
            BrowserActivity.start(widget.context, url)
        } else if (clickToast) {
            ToastUtils.show(widget.context.getString(R.string.enter_space_operation_new))
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        // Fake bold thickens the current typeface instead of switching to a bold one.
        ds.isFakeBoldText = bold
        // Turned off explicitly, since ClickableSpan's default draw state underlines links.
        ds.isUnderlineText = false
    }
}
