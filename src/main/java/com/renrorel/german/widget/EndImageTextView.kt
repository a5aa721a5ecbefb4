/*
 * Shows a nickname either plainly in gray or, with showVip, in the accent color, clipped to the
 * measured width and followed by a VIP icon image span that opens the member detail screen.
 * setContent stores the inputs, clears rendered and invalidates; onDraw rebuilds the text while
 * rendered is false. The build waits for onDraw because it needs the width captured in onMeasure,
 * and setText sets rendered so the rebuild does not repeat each frame.
 */
package com.renrorel.german.widget

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.LayerDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity

class EndImageTextView : EmojiAppCompatTextView {
    /**
     * Width from the last onMeasure; rebuildText uses it to decide how many characters fit.
     */
    private var measuredWidth: Float = 0f
    private var showVip = false
    private val displayText = StringBuilder()
    private var nickName: Spannable? = null
    private var iconSize: Int = 0
    private var identifier: String = ""
    private var accentColor = color(R.color.colorAccent)
    private var grayColor = color(R.color.color_666666)
    private var iconAtEnd = false
    /**
     * Cleared by setContent and set by any setText call, including the one made by rebuildText.
     */
    private var rendered = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measuredWidth = getMeasuredWidth().toFloat()
    }

    fun setContent(
            showVip: Boolean,
            nickName: Spannable,
            iconSize: Int = 0,
            identifier: String,
        grayColor:Int = color(R.color.color_666666),
        accentColor : Int = color(R.color.colorAccent),
            iconAtEnd: Boolean = false) {
        this.showVip = showVip
        this.nickName = nickName
        this.iconSize = iconSize
        this.identifier = identifier
        this.accentColor = accentColor
        this.grayColor = grayColor
        this.iconAtEnd = iconAtEnd
        rendered = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        if (!rendered && nickName != null) {
            rebuildText()
        }
        super.onDraw(canvas)
    }

    private fun rebuildText() {
        displayText.clear()
        if (!showVip) {
            setTextColor(grayColor)
            text = nickName
            return
        }

        setTextColor(accentColor)
        // Needed for the ClickableSpan below to receive taps.
        movementMethod = LinkMovementMethod.getInstance()
        // split("") yields each character plus empty strings at the ends; appending stops once
        // text plus "..." plus the next part reaches width minus icon and a 5dp gap, e.g. 300 - 40
        // - 15 = 245px.
        for (part in nickName?.toString()?.split("").orEmpty()) {
            if (measuredWidth - (iconSize) - dp2px(5f) <= paint.measureText("$displayText..." + part)) {
                break
            }
            displayText.append(part)
        }
        // When characters were dropped, "..." precedes the "#" placeholder; the trailing space
        // follows it.
        if ((nickName?.length ?: 0) > displayText.toString().length) {
            displayText.append("...#")
        } else {
            displayText.append("#")
        }
        displayText.append(" ")

        val text = SpannableString(displayText)
        // The "#" sits at length-2, so the image span replaces exactly that character.
        context.getMipmapDrawable(R.drawable.vip_icon)?.let {
            it.setBounds(0, 0, iconSize, iconSize)
            val layerDrawable = LayerDrawable(arrayOf(it))
            // The 5dp left inset and the widened bounds give the icon a gap from the name without
            // adding a space character.
            layerDrawable.setLayerInset(0, dp2px(5f), 0, 0, 0)
            layerDrawable.setBounds(0, 0, iconSize + dp2px(5f), iconSize)
            text.setSpan(VerticalOffsetImageSpan(layerDrawable, 16),
                    text.length - 2,
                    text.length - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Covers the whole text when iconAtEnd, otherwise only the icon character; opens
            // details only from an Activity context with a non-empty identifier.
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val mContext = context
                    if (mContext is Activity) {
                        if (identifier.isNotEmpty()) {
                            MemberDetailActivity.start(mContext, identifier)
                        }
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }

            },
                    if (iconAtEnd) 0 else text.length - 2,
                    if (iconAtEnd) text.length else text.length - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setText(text)
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        rendered = true
    }

}
