/*
 * Pill-shaped bar for one vote option, with centred content and a background built by
 * createGradientDrawable. It has a fixed 24dp height and gets a one-line label from setOption. All
 * three constructors apply the same gravity and background, so a bar created in code looks the
 * same as one inflated from XML.
 */
package com.renrorel.german.ui.im.holder

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color

class IMBarView : LinearLayout {

    constructor(context: Context?) : super(context) {
        gravity = Gravity.CENTER
        background =
            this.context.createGradientDrawable(dp2pxFloat(17f), dp2px(1f), color(R.color.color_758094_9), color(R.color.color_FFFFFF))
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        gravity = Gravity.CENTER
        background =
            this.context.createGradientDrawable(dp2pxFloat(17f), dp2px(1f), color(R.color.color_758094_9), color(R.color.color_FFFFFF))
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        gravity = Gravity.CENTER
        background =
            this.context.createGradientDrawable(dp2pxFloat(17f), dp2px(1f), color(R.color.color_758094_9), color(R.color.color_FFFFFF))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // After the children are measured, the height is forced to 24dp whatever height the parent
        // allowed.
        setMeasuredDimension(widthMeasureSpec, dp2px(24f))
    }

    /**
     * Each call appends another label instead of replacing the old one, so two calls show two
     * texts. The 16dp side padding is also set again on every call.
     */
    fun setOption(opt: String) {
        setPadding(dp2px(16f), 0, dp2px(16f), 0)
        val textView = AppCompatTextView(context)
        textView.textSize = 12f
        textView.setTextColor(color(R.color.color_758094))
        textView.setSingleLine(true)
        textView.text = opt
        textView.ellipsize = TextUtils.TruncateAt.END
        addView(textView)
    }

}
