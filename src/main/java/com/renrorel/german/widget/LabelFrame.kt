/*
 * Draws soft fades over the edges of its first child, so content that can still scroll seems to
 * dissolve at those edges. onSizeChanged builds one gradient shader, DST_IN paint and rectangle
 * per edge from the new size. draw paints the children first and then masks each edge whose scroll
 * test passes. The masks rely on init turning drawing on and giving the view a software layer.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color

class LabelFrame @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * All four sizes are pixels fixed at construction. The right and bottom sizes are ints from
     * dp2px; the left and top sizes are floats from dp2pxFloat.
     */
    private val rightFadeWidth = MyApp.instance.dp2px(30f)
    private val leftFadeWidth = MyApp.instance.dp2pxFloat(6f)
    private val topFadeHeight = MyApp.instance.dp2pxFloat(12f)
    private val bottomFadeHeight = MyApp.instance.dp2px(8f)
    private var leftGradient: LinearGradient? = null
    private val leftPaint = Paint()
    private var rightGradient: LinearGradient? = null
    private val rightPaint = Paint()
    private var topGradient: LinearGradient? = null
    private val topPaint = Paint()
    private var bottomGradient: LinearGradient? = null
    private val bottomPaint = Paint()

    /**
     * These rectangles, like the gradients, stay null until the first onSizeChanged and are
     * rebuilt on every size change.
     */
    private var leftRect: RectF? = null
    private var rightRect: RectF? = null
    private var topRect: RectF? = null
    private var bottomRect: RectF? = null

    init {
        // A FrameLayout skips its own draw pass by default, and turning that off makes the draw
        // override below run.
        setWillNotDraw(false)
        setBackgroundColor(Color.TRANSPARENT)
        // In a software layer the view renders into its own bitmap, so the DST_IN rectangles act
        // on the pixels this view has just drawn.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        //重置需要绘制的内容
        //右侧渐变
        rightGradient = LinearGradient(w.toFloat() - this.rightFadeWidth - this.paddingRight,
                0f,
                w.toFloat() - this.paddingRight,
                0f,
                color(R.color.color_FFFFFF),
                0,
                Shader.TileMode.CLAMP)
        this.rightPaint.shader = this.rightGradient
        // DST_IN keeps the drawn content scaled by the gradient's alpha, so the content is cleared
        // where the gradient reaches 0.
        this.rightPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        this.rightRect = RectF(w.toFloat() - this.rightFadeWidth - this.paddingRight, 0f, w.toFloat() - this.paddingRight, h.toFloat())

        //左侧渐变
        this.leftGradient = LinearGradient(0f, 0f, leftFadeWidth, 0f, 0, color(R.color.color_FFFFFF), Shader.TileMode.CLAMP)
        this.leftPaint.shader = this.leftGradient
        this.leftPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        this.leftRect = RectF(0f, 0f, leftFadeWidth, h.toFloat())

        //上侧渐变
        this.topGradient = LinearGradient(0f, 0f, 0f, topFadeHeight, 0, color(R.color.color_FFFFFF), Shader.TileMode.CLAMP)
        this.topPaint.shader = this.topGradient
        this.topPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        // The top strip spans the full width and the left strip the full height, so a corner can
        // be masked twice.
        this.topRect = RectF(0f, 0f, w.toFloat(), topFadeHeight)

        //下侧渐变
        this.bottomGradient = LinearGradient(0f, h.toFloat() - bottomFadeHeight, 0f, h.toFloat(), color(R.color.color_FFFFFF), 0, Shader.TileMode.CLAMP)
        this.bottomPaint.shader = this.bottomGradient
        this.bottomPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        this.bottomRect = RectF(0f, h.toFloat() - bottomFadeHeight, w.toFloat(), h.toFloat())
    }

    override fun draw(canvas: Canvas?) {
        // Children are drawn first so that the masks apply to them.
        super.draw(canvas)
        if (canvas == null) {
            return
        }
        drawLeftFade(canvas)
        drawRightFade(canvas)
        drawTopFade(canvas)
        drawBottomFade(canvas)
    }

    private fun drawLeftFade(canvas: Canvas) {
        // Shown only when the first child can still scroll right and its scrollX is above 0.
        if (childCount > 0 && getChildAt(0).canScrollHorizontally(1) && getChildAt(0).scrollX > 0) {
            canvas.drawRect(this.leftRect, this.leftPaint)
        }
    }

    private fun drawRightFade(canvas: Canvas) {
        // Shown whenever the first child can scroll further right, whatever its scrollX.
        if (childCount > 0 && getChildAt(0).canScrollHorizontally(1)) {
            canvas.drawRect(this.rightRect, this.rightPaint)
        }
    }

    private fun drawTopFade(canvas: Canvas) {
        // Shown once the first child has scrolled down from its top.
        if (childCount > 0 && getChildAt(0).scrollY > 0) {
            canvas.drawRect(this.topRect, this.topPaint)
        }
    }

    private fun drawBottomFade(canvas: Canvas) {
        // Shown while the first child can still scroll down.
        if (childCount > 0 && getChildAt(0).canScrollVertically(1)) {
            canvas.drawRect(this.bottomRect, this.bottomPaint)
        }
    }

}
