/*
 * Lays out children in a horizontal strip sized to the screen width: the first child spans from
 * the left edge to the screen width, and each later child starts just past that point, so it stays
 * off-screen until the layout's content is shifted left.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.renrorel.german.utils.screenWidth as getScreenWidth

class SwipeDeleteLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val screenWidth = context.getScreenWidth()

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        (0 until childCount).forEach {
            val childView = getChildAt(it)
            if (it == 0) {
                childView.layout(0, 0, context.getScreenWidth(), bottom - top)
            } else {
                // Each later child uses the same left edge, so the second, third and later
                // children overlap one another rather than sitting side by side.
                childView.layout(screenWidth, 0, screenWidth + childView.measuredWidth, bottom - top)
            }
        }
    }
}
