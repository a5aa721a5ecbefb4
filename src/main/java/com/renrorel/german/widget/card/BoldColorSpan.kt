/*
 * Draws its span in fake bold using the holder's lazily resolved theme color, which is set after
 * the superclass applies the constructor color, so the holder's value is the one painted.
 */
package com.renrorel.german.widget.card

import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import com.renrorel.german.api.response.LimitInfo

class BoldColorSpan(
    themeColor: Int,
    private val holder: RuleCardHolder,
    private val list: List<LimitInfo>,
    private val builder: SpannableStringBuilder
) : ForegroundColorSpan(themeColor) {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isFakeBoldText = true
        ds.color = holder.color
    }
}
