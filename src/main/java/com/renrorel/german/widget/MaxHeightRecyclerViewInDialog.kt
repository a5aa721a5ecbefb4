/*
 * Caps the height of a RecyclerView shown in a dialog, based on screen height. The normal measure
 * runs first; only a result above 60% of screen height is replaced by 65% of screen height minus
 * context.dp2px(50f).
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.extension.dp2px
import com.renrorel.german.utils.screenHeight as getScreenHeight

class MaxHeightRecyclerViewInDialog : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: screen height 2000 px and a measured list of 1300 px, which is above 1200, so
        // the height becomes 1300 minus dp2px(50).
        if (measuredHeight > context.getScreenHeight() * 0.6f) {
            setMeasuredDimension(
                measuredWidth,
                (context.getScreenHeight() * 0.65f).toInt() - context.dp2px(50.0f)
            )
        }
    }
}
