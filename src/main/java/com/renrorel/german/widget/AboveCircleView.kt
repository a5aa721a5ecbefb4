/*
 * Paints a filled layer over its whole area except for a centred circular hole, then draws a ring
 * around that hole. The fill and stroke paints are set up once in setup(). The circle is rebuilt
 * from the measured size on every draw.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Region
import android.os.Build
import android.util.AttributeSet
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color

class AboveCircleView : View {

    private val path = Path()
    private val fillPaint = Paint()
    private val strokePaint = Paint()
    private val xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)

    constructor(context: Context?) : super(context) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        setup()
    }

    private fun setup(){
        // A software layer is used because clipping to a path is not supported on the hardware
        // renderer of older platforms.
        setLayerType(LAYER_TYPE_SOFTWARE,null)
        setWillNotDraw(false)
        fillPaint.isAntiAlias=true
        fillPaint.color= context.color(R.color.color_FBFBFB)
        fillPaint.style=Paint.Style.FILL

        strokePaint.isAntiAlias=true
        strokePaint.color = color(R.color.color_FFFFFF)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = context.dp2px(3f).toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The radius uses the larger side. For example, a 100×100 px view at 3 px per dp gives 50
        // − 9 = 41 px.
        val circleRadius = (Math.max(measuredWidth, measuredHeight) / 2f) - context.dp2px(3f)
        path.reset()
        path.addCircle(measuredWidth / 2f, measuredHeight / 2f, circleRadius, Path.Direction.CW)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Clipping out the circle leaves only the area outside it drawable, so the rect below
            // shows up as a frame with a round hole. It also hides the inner half of the 3 dp
            // stroke, so the visible ring runs from 41 to 45.5 px in the example above.
            canvas?.clipOutPath(path)
        } else {
            canvas?.clipPath(path, Region.Op.DIFFERENCE)
        }
        canvas?.drawRect(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat(), fillPaint)
        canvas?.drawCircle(measuredWidth / 2f,measuredHeight/2f,circleRadius,strokePaint)
    }
}
