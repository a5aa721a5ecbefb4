/*
 * Draws a circular progress ring: a full circle as the track and an accent arc from twelve o'clock
 * whose sweep is progress times 360 degrees. setProgress animates the change on the main thread
 * through an ObjectAnimator bound to a small holder object. The holder's setP writes each animated
 * value back into the view and redraws it. onSizeChanged sets the radius and arc bounds that
 * onDraw needs.
 */
package com.renrorel.german.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import java.lang.ref.SoftReference

class ProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(
    context, attrs, defStyleAttr
) {
    private var progress = 0f
    private var animator: ObjectAnimator? = null
    private val bounds: RectF = RectF()
    /**
     * Target of the property animator; it holds the view only through a soft reference.
     */
    private val progressHolder = PValue(this)
    private var radius: Float = 0f
    private val strokePaint: Paint by lazy {
        Paint().apply {
            this.strokeWidth = context.dp2px(3f).toFloat()
            this.isAntiAlias = true
            this.style = Paint.Style.STROKE
            this.color = context.color(R.color.color_DCDCDC)
        }
    }
    private val paint by lazy {
        Paint().apply {
            // The arc copies the track's stroke width so the two overlap exactly.
            this.setStrokeWidth(strokePaint.strokeWidth)
            this.strokeCap = Paint.Cap.ROUND
            this.strokeJoin = Paint.Join.ROUND
            this.style = Paint.Style.STROKE
            this.isAntiAlias = true
            this.color = context.color(R.color.colorAccent)
        }
    }

    fun resetProgress() {
        this.progress = 0f
        // Sets the value at once, without animating.
        this.progressHolder.setP(0f)
    }

    fun setProgress(progress: Float) {
        // Posting to the main looper lets callers report progress from any thread, because
        // animators and invalidation run on the main thread.
        Handler(Looper.getMainLooper()).post {
            if (this.progress == progress) return@post
            // end() jumps the running animation to its final value, so this.progress already
            // equals the old target when the new animation starts from it.
            this.animator?.end()
            this.animator = ObjectAnimator.ofFloat(progressHolder, "p", this.progress, progress)
                .setDuration(10)
            this.animator?.start()
        }
    }

    fun setProgressBgColor(@ColorInt color: Int) {
        strokePaint.color = color
    }

    fun setProgressFgColor(@ColorInt color: Int) {
        paint.color = color
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The ring is inset by half the stroke so it stays inside the view; e.g. 100 by 80 px with
        // a 9 px stroke gives 40 - 4.5 = 35.5.
        this.radius = minOf(w, h) / 2 - strokePaint.strokeWidth / 2
        bounds.set(
            strokePaint.strokeWidth / 2,
            strokePaint.strokeWidth / 2,
            width.toFloat() - strokePaint.strokeWidth / 2,
            height.toFloat() - strokePaint.strokeWidth / 2
        )
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (width > 0 && height > 0) {
            canvas?.drawCircle(width / 2f, height / 2f, radius, strokePaint)
            // The arc starts at -90 degrees (twelve o'clock) and sweeps clockwise; progress 0.25
            // draws a 90 degree arc.
            canvas?.drawArc(bounds, -90f, progress * 360f, false, paint)
        }
    }

    companion object {
        private class PValue(view: ProgressView) {

            private val viewRef: SoftReference<ProgressView> = SoftReference(view)

            /**
             * ObjectAnimator finds this setter by reflection from the property name "p", so it
             * must be kept through code shrinking.
             */
            @Keep
            fun setP(p: Float) {
                viewRef.get()?.progress = p
                viewRef.get()?.invalidate()
            }
        }
    }

}
