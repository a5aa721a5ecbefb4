/*
 * A link span drawn bold and underlined in a given or fallback color; a tap hands its URL to
 * LinkUtils.open.
 */
package com.renrorel.german.ui.im.holder

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.utils.LinkUtils

class UrlClickableSpan(private val mUrl: String, private val color : Int?) : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint?) {
        // A null color falls back to the color_00C48E resource.
        ds?.color = color ?: color(MyApp.instance, R.color.color_00C48E);
        ds?.isFakeBoldText = true;
        ds?.isUnderlineText = true;
    }

    override fun onClick(widget: View) {
        LinkUtils.open(mUrl)
    }
}
