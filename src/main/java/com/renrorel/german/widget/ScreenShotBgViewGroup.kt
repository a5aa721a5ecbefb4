/*
 * Draws evenly spaced horizontal rules behind a RelativeLayout's children, using the same 11dp and
 * 18dp segment breaks as ScreenShotBGTextView. The number of rules and their step come from the
 * measured height plus 24dp, divided against a nominal 31dp gap. Both are recomputed on every
 * draw.
 */
package com.renrorel.german.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color

/**
 * 绘制横线背景的 ViewGroup
 */
class ScreenShotBgViewGroup : RelativeLayout {
    private val paint = Paint()
    private var lineY = 0F // 画线的纵坐标
    private var lineSpacing = 0 // 行间距
    private var lineCount = 0

    constructor(context: Context?) : this(context, null) {}
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // ViewGroup 默认不调用 onDraw，需要开启绘制
        setWillNotDraw(false)
        // The nominal gap between rules, converted to pixels once here.
        lineSpacing = dp2px(context!!, 31F)
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = color(context!!, R.color.color_F0F9FF)
        paint.strokeWidth = 2F
        lineY = 0F
        // This is integer division. Where 1dp is 1px, a height of 100 gives (100 + 24) / 31 = 4
        // rules, and a height under 7 gives 0, so nothing is drawn.
        lineCount = (measuredHeight + dp2px(context, 24F)) / lineSpacing
        if (lineCount <= 0) {
            return
        }
        // The step is the padded height divided by the count, rounded down: 124 / 4 = 31 in the
        // example above. So the first rule sits at 31 - 12 = 19.
        lineY = ((measuredHeight + dp2px(context, 24F)) / lineCount).toFloat() - dp2px(context, 12F)
        for (index in 1..lineCount) {
            canvas.drawLine(
                    0F,
                    lineY,
                    dp2px(context, 11F).toFloat(),
                    lineY,
                    paint
            )
            canvas.drawLine(
                    dp2px(context, 11F) + 2F,
                    lineY,
                    dp2px(context, 18F).toFloat(),
                    lineY,
                    paint
            )
            canvas.drawLine(
                    dp2px(context, 18F) + 2F,
                    lineY,
                    measuredWidth.toFloat() + this.paddingRight,
                    lineY,
                    paint
            )
            // 下一条线的位置
            lineY += (measuredHeight + dp2px(context, 24F)) / lineCount
        }
    }
}
