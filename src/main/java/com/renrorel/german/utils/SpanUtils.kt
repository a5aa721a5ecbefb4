/*
 * Builds a ContentSerializable from the text and marks its tail with a CoterieLinkSpan. The span
 * carries the space identifier and the colorAccent colour.
 */
package com.renrorel.german.utils

import android.text.Spanned
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.widget.ContentSerializable

/**
 * The coloured texts of the punch toasts: a formatted message whose value part is drawn in the
 * space's theme colour (ImageUrlUtils.CoterieLinkSpan).
 */
object SpanUtils {

    /**
     * [text] with its last [length] characters (the value formatted into the message, e.g. the
     * score of "Liked %1$s") in the theme colour of the space [identifier].
     */
    fun highlight(identifier: String, text: String, length: Int): ContentSerializable {
        val ssb = ContentSerializable(text)
        val end = text.length
        // Counted from the end: "Liked 12" with length 2 spans "12". A length beyond the text
        // covers all of it, and a negative one gives an empty span.
        val start = (end - length).coerceIn(0, end)
        ssb.setSpan(
            ImageUrlUtils.CoterieLinkSpan(identifier, MyApp.instance.color(R.color.colorAccent)),
            start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return ssb
    }
}
