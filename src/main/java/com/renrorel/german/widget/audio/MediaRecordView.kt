/*
 * A FrameLayout that inflates a record button and draws a circular progress ring around it.
 * Callers push recording progress through setProgress and playback progress through
 * setPlayProgress, as fractions of a full turn, and each call invalidates the view. onDraw paints
 * a grey track, then the recording arc, then either a playback arc or short ticks at the stored
 * pause points. toggleRecording animates the button between a circle and a rounded square over 250
 * ms, and when recording resumes mid-way it stores the current progress as a pause point.
 */
package com.renrorel.german.widget.audio

import com.renrorel.german.R as ViewIds
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.renrorel.german.R

class MediaRecordView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Recording fraction: 0 draws no arc, values between 0 and 1 draw a partial arc, and 1 or more
     * draws a full ring and calls toggleRecording(false) from onDraw.
     */
    private var progress: Float = 0f

    private var playProgress: Float = 0f

    private var recording: Boolean = false

    private val buttonBackground: GradientDrawable = GradientDrawable().apply {
        cornerRadius = 200f
        shape = GradientDrawable.RECTANGLE
        setColor(context.resources.getColor(R.color.color_0CD09A))
    }

    /**
     * Lets expand and shrink run only when the shape actually changes, so repeated toggles don't
     * restart the animation.
     */
    private var isCircle: Boolean = true

    private val strokeWidthDp: Float = 4f
    /**
     * dpToPx adds 0.5f, so at density 2 the 4dp stroke becomes 8.5px.
     */
    private val strokeWidth: Float = dpToPx(strokeWidthDp)

    /**
     * Fractions at which recording resumed, in insertion order. setProgress with isRecordingPaused
     * drops the newest one, and progress 0 clears them all.
     */
    private val pausePoints = mutableListOf<Float>()

    private val strokePaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            strokeWidth = this@MediaRecordView.strokeWidth
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
    }

    private val pointPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            strokeWidth = this@MediaRecordView.strokeWidth
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.BUTT
        }
    }

    /**
     * Lazy, so width and height are read on first access in onDraw, and the bounds keep that first
     * size afterwards.
     */
    private val rectF: RectF by lazy {
        RectF().apply {
            left = strokeWidth / 2 + 0.8f
            top = strokeWidth / 2 + 0.8f
            right = width - strokeWidth / 2 - 1.5f
            bottom = height - strokeWidth / 2 - 1.5f
        }
    }

    /**
     * Same bounds as rectF, used only for the pause ticks.
     */
    private val rectFB: RectF by lazy {
        RectF().apply {
            left = strokeWidth / 2 + 0.8f
            top = strokeWidth / 2 + 0.8f
            right = width - strokeWidth / 2 - 1.5f
            bottom = height - strokeWidth / 2 - 1.5f
        }
    }

    init {
        // FrameLayout skips onDraw by default, and without this the ring would never be painted.
        setWillNotDraw(false)
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.widget_view_media_record, this)

        val view = findViewById<View>(ViewIds.id.recordBtn)
        view.background = buttonBackground
    }

    private fun expand() {
        if (isCircle) return

        // ObjectAnimator reaches the radius through GradientDrawable.setCornerRadius by its
        // property name.
        val cornerAnim = ObjectAnimator.ofFloat(buttonBackground, "cornerRadius", 30f, 200f)

        val scaleAnim = AnimatorInflater.loadAnimator(context, R.animator.media_anim_normal)
        scaleAnim.setTarget(findViewById<View>(ViewIds.id.recordBtn))
        val httpAnimatorSet = AnimatorSet().apply {
            duration = 250
            playTogether(cornerAnim, scaleAnim)
        }
        httpAnimatorSet.start()
        // The flag changes when the animation starts, not when it ends.
        isCircle = true
    }


    private fun shrink() {
        if (!isCircle) return

        val cornerAnim = ObjectAnimator.ofFloat(buttonBackground, "cornerRadius", 200f, 30f)

        val scaleAnim = AnimatorInflater.loadAnimator(context, R.animator.media_anim_scale)
        scaleAnim.setTarget(findViewById<View>(ViewIds.id.recordBtn))

        val httpAnimatorSet = AnimatorSet().apply {
            duration = 250
            playTogether(cornerAnim, scaleAnim)
        }

        httpAnimatorSet.start()

        isCircle = false
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        val width = measuredWidth
        val height = measuredHeight
        // This is half the smaller side, used both as the centre and as the base radius. A 200x160
        // view gives centre (80, 80) and radius 80 minus half the stroke.
        val diameter = minOf(width, height) / 2f

        // 画环形背景
        canvas?.apply {
            val radius = diameter - strokeWidth / 2
            strokePaint.color = context.resources.getColor(R.color.color_F3F3F3)
            drawCircle(diameter, diameter, radius, strokePaint)
        }

        // 录音中
        if (progress > 0f && progress < 1f) {
            strokePaint.color = context.resources.getColor(R.color.color_0CD09A)
            canvas?.drawArc(
                rectF, -90f, progress * 360f, false, strokePaint
            )
        } else if (progress == 0f) {
            strokePaint.color = Color.TRANSPARENT
            canvas?.drawArc(
                rectF, -90f, 360f, false, strokePaint
            )
        } else if (progress >= 1f) {
            strokePaint.color = context.resources.getColor(R.color.color_0CD09A)
            canvas?.drawArc(
                rectF, -90f, 360f, false, strokePaint
            )

            // Ending here sets recording to false, restores the enabled colour and expands the
            // button back to a circle.
            toggleRecording(false)
        }

        // 播放中
        if (playProgress > 0f && playProgress < 1f) {
            strokePaint.color = context.resources.getColor(R.color.color_00B57D)
            canvas?.drawArc(
                rectF, -90f, playProgress * 360f, false, strokePaint
            )
        } else {
            pointPaint.color = context.resources.getColor(R.color.color_D9FFEF)
            // Each tick is a 2° arc starting at point*360-90, so a pause point of 0.25 starts at
            // 0° (three o'clock).
            var sweepAngle = 2f

            pausePoints.forEach {
                canvas?.drawArc(
                    rectFB,
                    it * 360f - 90f,
                    sweepAngle,
                    false,
                    pointPaint
                )
            }

        }

    }

    private fun dpToPx(dp: Float): Float {
        val density = Resources.getSystem().displayMetrics.density
        return dp * density + 0.5f

    }

    fun toggleRecording(isRecording: Boolean) {
        // Every toggle resets the button to the enabled colour.
        updateButtonColor(false)
        if (isRecording) {
            // Starting a recording hides any playback arc.
            setPlayProgress(0f)
            recording = true
            shrink()
            // Only in-progress values are stored, with exact float equality guarding against
            // duplicates.
            if (progress > 0f && progress < 1f && progress !in pausePoints) {
                pausePoints.add(progress)
                invalidate()
            }
        } else {
            recording = false
            expand()
        }
    }

    fun updateButtonColor(isDisabled: Boolean) {
        if (isDisabled) {
            buttonBackground.setColor(context.resources.getColor(R.color.color_E3E3E3))
        } else {
            buttonBackground.setColor(context.resources.getColor(R.color.color_0CD09A))
        }
        findViewById<View>(ViewIds.id.recordBtn).background = buttonBackground
    }

    fun setProgress(progress: Float, isRecordingPaused: Boolean = false) {
        this.progress = progress

        // Progress 0 means a fresh take, so the pause history is dropped. A paused update instead
        // clears playback and removes the newest pause point.
        if (progress == 0f) {
            pausePoints.clear()
        } else if (isRecordingPaused) {
            playProgress = 0f
            pausePoints.lastOrNull()?.let { pausePoints.remove(it) }
        }
        invalidate()
    }

    fun setPlayProgress(progress: Float) {
        playProgress = progress
        invalidate()
    }

    /**
     * Returns 0 when no pause point has been stored.
     */
    fun getLastPausePoint(): Float = pausePoints.lastOrNull() ?: 0f

    fun getProgress(): Float = this.progress

    fun reset() {
        progress = 0f
        playProgress = 0f
        pausePoints.clear()
        invalidate()
    }

    fun isRecording(): Boolean = recording

    /**
     * Only sets the flag, with no animation or redraw, unlike toggleRecording.
     */
    fun setRecording(isRecording: Boolean) {
        this.recording = isRecording
    }

}
