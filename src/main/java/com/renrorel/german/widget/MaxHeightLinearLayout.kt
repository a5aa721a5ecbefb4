/*
 * Measures like a normal LinearLayout, then caps its height at 60% of the screen height.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.renrorel.german.utils.screenHeight as getScreenHeight

class MaxHeightLinearLayout : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Only the final size is capped, and the children keep their earlier measurements.
        // Example: a screen height of 2000 gives a cap of 1200, so a measured 1500 becomes 1200.
        if (measuredHeight > getScreenHeight(context) * 0.6) {
            setMeasuredDimension(
                measuredWidth,
                (getScreenHeight(context) * 0.6).toInt()
            )
        }
    }
}
