/*
 * Draws ruled horizontal divider lines over a RelativeLayout. The nominal row height is 31dp, and
 * onDraw works out how many whole rows fit in the measured height, then spreads that height evenly
 * so the rows exactly fill the view. A line is drawn at each inner row boundary, split into three
 * segments with 2 px gaps at 11dp and 18dp from the left.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color

class ScreenShotViewGroup : RelativeLayout {

    // 每行的高度(px)
    private var rowHeight = 0

    private var rowCount = 0

    private var rowSpacing = 0f

    private val dividerPaint = Paint()

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // A ViewGroup skips onDraw by default; this turns drawing on so the dividers appear.
        setWillNotDraw(false)
        rowHeight = dp2px(context!!, 31f)
    }
    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        dividerPaint.color = color(context!!, R.color.color_F0F9FF)
        dividerPaint.strokeWidth = 2f
        rowSpacing = 0f
        // Integer division drops any partial row. For example, a height of 1000 px with a
        // rowHeight of 93 gives 10 rows, so rowSpacing becomes 100 and lines fall at 100 through
        // 900. If the height is below one row, rowCount is 0 and no line is drawn.
        rowCount = measuredHeight / rowHeight

        // 根据rowCount计算行间距
        rowSpacing = measuredHeight.toFloat() / rowCount
        val rowGap = rowSpacing

        // Draws rowCount - 1 lines, one between each pair of rows; none is drawn at the top or
        // bottom edge.
        for (i in 1 until rowCount) {
            // 绘制行分割线
            canvas.drawLine(0f, rowSpacing, dp2px(context, 11f).toFloat(), rowSpacing, dividerPaint)
            canvas.drawLine(dp2px(context, 11f).toFloat() + 2, rowSpacing, dp2px(context, 18f).toFloat(), rowSpacing, dividerPaint)
            canvas.drawLine(dp2px(context, 18f).toFloat() + 2, rowSpacing, measuredWidth.toFloat() + paddingRight, rowSpacing, dividerPaint)
            rowSpacing += rowGap
        }
    }
}
