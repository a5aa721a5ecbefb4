/*
 * Draws a row of star images and covers part of it with a second star image in proportion to a
 * percentage score, which the user can set by dragging. onTouchEvent maps the x position to a
 * percentage, and the starMark setter rounds it to a multiple of maxStarMark, notifies the
 * listener and redraws. onDraw then turns that percentage into filled star slots. All sizes, the
 * count, the spacing and both images come from XML attributes.
 */
package com.renrorel.german.widget.punch

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.renrorel.german.R

/**
 *
 * 评分条
 */
class RatingBar : View {

    private var starDrawable: Drawable? = null
    private var starBitmap: Bitmap? = null
    private var paint: Paint? = null

    private var starSize: Int = 0

    private var starSpacing: Int = 0

    var touchAble = true

    private var starCount = 5

    private var maxStarMark: Float = 10f

    var starMark: Double = 0.toDouble()//星星占的比例
        set(mark) {
            // Rounds to the nearest multiple of maxStarMark, with halves going up: with the
            // default of 10, 47 gives 50 and 43 gives 40.
            field = if ((mark % maxStarMark).toDouble() >= (maxStarMark / 2).toDouble()) Math.ceil(mark / maxStarMark) * maxStarMark else Math.floor(mark / maxStarMark) * maxStarMark
            Log.d("RatingBar", "mark $mark-----starMark $field")

            // The listener gets the rounded value on every assignment, even when the value has not
            // changed.
            changeListener?.onStarChange(field)
            invalidate()
        }

    private var changeListener: OnStarChangeListener? = null


    constructor(context: Context, set: AttributeSet) : super(context, set) {
        initAttributes(context, set)
    }

    constructor(context: Context, set: AttributeSet, defStyle: Int) : super(context, set, defStyle) {
        initAttributes(context, set)
    }


    private fun initAttributes(context: Context, set: AttributeSet) {
        isClickable = true
        val ta = context.obtainStyledAttributes(set, R.styleable.RatingBar)
        // Attributes are read by their position in R.styleable.RatingBar; starSize is read first
        // because drawableToBitmap sizes its bitmap from it.
        starSize = ta.getDimension(4, 20f).toInt()
        starCount = ta.getInteger(3, 5)
        maxStarMark = ta.getFloat(5, 10f)
        starSpacing = ta.getDimension(0, 0f).toInt()
        starDrawable = ta.getDrawable(1)
        starBitmap = drawableToBitmap(ta.getDrawable(2))
        ta.recycle()
        paint = Paint().apply {
            isAntiAlias = true
            // When no fill image is set, starBitmap is null and this line throws.
            shader = BitmapShader(starBitmap!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
    }

    fun setOnStarChangeListener(onStarChangeListener: OnStarChangeListener) {
        this.changeListener = onStarChangeListener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The measure specs are ignored: 5 stars of 20 px with 4 px spacing measure 116 by 20.
        setMeasuredDimension(starSize * starCount + (starCount - 1) * starSpacing, starSize)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (starBitmap == null || starDrawable == null) return
        val drawable = starDrawable!!
        //满星数量
        var fullStarNum: Double = starMark * starCount / 100
        Log.d("RatingBar", "fullStarNum$fullStarNum")

        for (i in 0 until starCount) {
            drawable.setBounds((starSize + starSpacing) * i, 0, (starSize + starSpacing) * i + starSize, starSize)
            drawable.draw(canvas)
        }

        var isFirst = true

        // For example, starMark 50 with 5 stars gives 2.5, so slots 0 and 1 fill fully and slot 2
        // fills to half its width. The canvas is shifted instead of the rect so that the shader
        // lines up with each slot.
        while (fullStarNum > 0) {
            if (!isFirst) {
                canvas.translate((starSize + starSpacing).toFloat(), 0f)
            }
            if (fullStarNum > 1) {
                canvas.drawRect(0f, 0f, starSize.toFloat(), starSize.toFloat(), paint!!)
            } else {
                canvas.drawRect(0f, 0f, (fullStarNum * starSize).toFloat(), starSize.toFloat(), paint!!)
            }
            isFirst = false
            fullStarNum--
        }

    }


    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // With touchAble false, no event reaches onTouchEvent, so the bar cannot be changed by
        // touch.
        return touchAble && super.dispatchTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var x = event.x.toInt()
        if (x < 0) x = 0
        // Clamping keeps the score between 0 and 100: on a 116 px bar, x 58 yields 50.
        if (x > measuredWidth) x = measuredWidth
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> starMark = x * 100.0 / measuredWidth
        }
        invalidate()
        // Because the view is clickable, super returns true for the down event, so the move events
        // that follow keep arriving here.
        return super.onTouchEvent(event)
    }

    private fun drawableToBitmap(drawable: Drawable?): Bitmap? {

        if (drawable == null) {
            return null
        }

        val bitmap = Bitmap.createBitmap(starSize, starSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, starSize, starSize)
        drawable.draw(canvas)

        return bitmap
    }

    interface OnStarChangeListener {

        fun onStarChange(value: Double)
    }
}
