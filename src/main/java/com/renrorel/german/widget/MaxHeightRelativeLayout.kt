/*
 * Reads a max height from the layout's styleable attributes. While that value is positive, each
 * measure pass runs twice: first with the parent's specs to record fullHeight, then again capped
 * to AT_MOST maxHeight. The result is reported to the listener as whether the cap was reached.
 * animateCollapse animates between the recorded fullHeight and maxHeight, then clears maxHeight so
 * later passes are no longer capped.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.renrorel.german.R

class MaxHeightRelativeLayout @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Pixel dimension taken from attribute index 0; a value of 0 disables capping.
     */
    private var maxHeight = 0f
    private var maxHeightListener: MaxHeightListener? = null
    /**
     * Stays 0 until a capped measure pass runs, so animateCollapse needs at least one pass with
     * maxHeight > 0 before it is called.
     */
    private var fullHeight = 0

    init {
        context?.obtainStyledAttributes(
            attrs,
            R.styleable.MaxHeightRelativeLayout
        )?.let { ta ->
            maxHeight = ta.getDimension(0, 0f)
            ta.recycle()
        }
    }

    interface MaxHeightListener {
        fun onMaxHeightMeasured(reachedMax: Boolean)
    }

    fun setOnMaxHeightListener(maxHeightListener: MaxHeightListener) {
        this.maxHeightListener = maxHeightListener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (maxHeight > 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // unconstrained height, used as the start of the collapse animation
            fullHeight = measuredHeight
            // Re-measures with AT_MOST maxHeight, so a view taller than the cap ends at the cap
            // and a shorter one keeps its own height.
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(maxHeight.toInt(), MeasureSpec.AT_MOST)
            )
            // Example: maxHeight 400 and content of 600 gives a measured height of 400, so true is
            // reported.
            maxHeightListener?.onMaxHeightMeasured(measuredHeight >= maxHeight.toInt())
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            maxHeightListener?.onMaxHeightMeasured(false)
        }
    }

    fun animateCollapse() {
        HeightAnimation(this, fullHeight, maxHeight.toInt()).apply {
            duration = 300
        }.let {
            startAnimation(it)
            // Runs after starting the animation, which has already received the old value; later
            // measures take the else branch and report false.
            maxHeight = 0f
        }
    }
}
