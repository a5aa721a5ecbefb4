/*
 * Draws a ruled background under a ClickTextView's text: after the normal text drawing, a
 * horizontal rule goes between each pair of consecutive lines. Each rule is split into three
 * segments by 2px gaps at 11dp and 18dp from the left. The last segment runs to the line's right
 * edge plus the right padding.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color

/**
 * 带有背景的 TextView
 */
class ScreenShotBGTextView : ClickTextView {

    private val paint = Paint()
    private val lineBounds = Rect()

    constructor(context: Context) : super(context, null) {
        // Without setWillNotDraw(false), onDraw may be skipped. Each constructor sets it because
        // they do not chain to one another.
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = color(context!!, R.color.color_F0F9FF)
        paint.strokeWidth = 2F
        var lineY = 0.0F
        // Empty or single-line text has no gap between lines, so no rule is drawn. Three lines
        // give rules at indexes 1 and 2.
        if (lineCount <= 1) {
            return
        }
        // 根据行数, 从第二行开始画线
        for (index in 1 until lineCount) {
            // 获取行区域
            this.getLineBounds(index, lineBounds)
            // Half of lineSpacingExtra above the top of this line, which is midway through the
            // extra spacing that ends at its top. The segments below compute the same y again.
            lineY = lineBounds.top.toFloat() - this.lineSpacingExtra / 2
            // 每一行都画线，最后形成背景效果
            canvas.drawLine(
                    0.0F,
                    lineY,
                    dp2px(context, 11F).toFloat(),
                    lineBounds.top - this.lineSpacingExtra / 2,
                    paint
            )
            canvas.drawLine(
                    dp2px(context, 11F) + 2F,
                    lineBounds.top - this.lineSpacingExtra / 2,
                    dp2px(context, 18F).toFloat(),
                    lineBounds.top - this.lineSpacingExtra / 2,
                    paint
            )
            canvas.drawLine(
                    dp2px(context, 18F) + 2F,
                    lineBounds.top - this.lineSpacingExtra / 2,
                    lineBounds.right.toFloat() + this.paddingRight,
                    lineBounds.top - this.lineSpacingExtra / 2,
                    paint
            )
        }
    }
}
