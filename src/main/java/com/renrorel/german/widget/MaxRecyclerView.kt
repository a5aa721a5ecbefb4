/*
 * Limits a RecyclerView to at most 300 dp of height whatever height spec the parent passes.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.extension.dp2px

class MaxRecyclerView : RecyclerView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Passes AT_MOST rather than EXACTLY, so a list shorter than 300 dp keeps its content
        // height.
        super.onMeasure(
            widthSpec, MeasureSpec.makeMeasureSpec(
                context.dp2px(300f),
                MeasureSpec.AT_MOST
            )
        )
    }
}
