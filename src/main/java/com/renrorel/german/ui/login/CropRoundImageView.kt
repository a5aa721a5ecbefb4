/*
 * Lets the user place a bitmap under a centred crop frame and save the part it covers.
 * setCropBitmap stores the bitmap and mode, then fits the picture once the view has a size;
 * onSizeChanged recomputes the frame and refits. Drags and pinches edit imageMatrix2, and after
 * every change keepFrameCovered pushes the picture back so it still fills the frame. onDraw shades
 * everything outside the frame, and cropToFile maps the frame back through the inverse matrix to
 * bitmap pixels.
 */
package com.renrorel.german.ui.login

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * The crop screen's image: the picture can be moved and pinched under a fixed frame in the middle
 * (a circle for the default mode, used for avatars; a square for the other modes) and
 * [cropToFile] saves what lies inside the frame.
 */
class CropRoundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    /**
     * Null means no picture: touches fall through to the default handling and cropToFile returns
     * null.
     */
    private var bitmap: Bitmap? = null
    /**
     * 0 shows a circular frame and any other value a square one; the saved crop is always the
     * frame's bounding square.
     */
    private var cropMode = 0
    /**
     * The working matrix that gestures change in place before it is assigned to imageMatrix, so it
     * alone holds the picture's position and scale.
     */
    private val imageMatrix2 = Matrix()
    /**
     * Crop frame in view coordinates, set in onSizeChanged; it stays empty until the view has been
     * laid out.
     */
    private val frame = RectF()
    private val shadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#99000000") }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 1f * context.resources.displayMetrics.density
    }
    /**
     * Reused on every draw and reset first, so no path is allocated per frame.
     */
    private val shadePath = Path()
    /**
     * Last position of the dragging finger; each move translates by the difference from it.
     */
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scales about the pinch focus, then keepFrameCovered undoes any shrinking that would
            // leave the frame partly empty.
            imageMatrix2.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            keepFrameCovered()
            return true
        }
    })

    fun setCropBitmap(bitmap: Bitmap, cropMode: Int) {
        this.bitmap = bitmap
        this.cropMode = cropMode
        scaleType = ScaleType.MATRIX
        setImageBitmap(bitmap)
        // Before layout the width is 0 and the frame is empty, so the fit is posted to run after
        // layout; onSizeChanged also refits when the size arrives.
        if (width > 0) fitToFrame() else post { fitToFrame() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example: a 1080x1920 view gives side 864, so the frame runs from (108, 528) to (972,
        // 1392).
        val side = min(w, h) * FRAME_RATIO
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2)
        if (bitmap != null) fitToFrame()
    }

    /** The picture starts as small as it can be while still covering the frame, centred on it. */
    private fun fitToFrame() {
        val bmp = bitmap ?: return
        if (frame.isEmpty) return
        // The larger ratio makes both sides cover the frame. Example: a 2000x1000 bitmap on an 864
        // frame gives max(0.432, 0.864) = 0.864, so the picture becomes 1728x864 and overflows
        // only sideways.
        val scale = max(frame.width() / bmp.width, frame.height() / bmp.height)
        imageMatrix2.reset()
        imageMatrix2.postScale(scale, scale)
        imageMatrix2.postTranslate(frame.centerX() - bmp.width * scale / 2, frame.centerY() - bmp.height * scale / 2)
        // Shown with this matrix because setCropBitmap switched scaleType to MATRIX.
        imageMatrix = imageMatrix2
    }

    /** Scales the picture back up and moves it so the frame never shows anything beside it. */
    private fun keepFrameCovered() {
        val bmp = bitmap ?: return
        val shown = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
        imageMatrix2.mapRect(shown)
        // Too small on either side after a pinch: scale up about the frame centre by exactly the
        // missing factor, then remap the picture's bounds.
        if (shown.width() < frame.width() || shown.height() < frame.height()) {
            val scale = max(frame.width() / shown.width(), frame.height() / shown.height())
            imageMatrix2.postScale(scale, scale, frame.centerX(), frame.centerY())
            shown.set(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
            imageMatrix2.mapRect(shown)
        }
        var dx = 0f
        var dy = 0f
        // Because the picture now covers at least the frame's size, only one edge per axis can
        // fall inside it. Example: shown.left 150 against frame.left 108 gives dx = -42, moving
        // the picture left until its edge meets the frame.
        if (shown.left > frame.left) dx = frame.left - shown.left
        if (shown.right < frame.right) dx = frame.right - shown.right
        if (shown.top > frame.top) dy = frame.top - shown.top
        if (shown.bottom < frame.bottom) dy = frame.bottom - shown.bottom
        imageMatrix2.postTranslate(dx, dy)
        imageMatrix = imageMatrix2
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null) return super.onTouchEvent(event)
        // The detector sees every event so it can follow a pinch from its first finger onward.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            // Drags only with a single finger and no pinch running, so panning and scaling never
            // move the picture at the same time.
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                imageMatrix2.postTranslate(event.x - lastX, event.y - lastY)
                keepFrameCovered()
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The finger left on the screen goes on moving the picture from where it is.
                val index = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(index)
                lastY = event.getY(index)
            }
        }
        // Returning true claims the whole gesture so later move and pointer events keep arriving.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (frame.isEmpty) return
        shadePath.reset()
        shadePath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        if (cropMode == 0) {
            // The frame is added with the opposite winding to the full-view rectangle, so under
            // the path's default non-zero fill it becomes a hole and only the area outside it is
            // shaded.
            shadePath.addCircle(frame.centerX(), frame.centerY(), frame.width() / 2, Path.Direction.CCW)
        } else {
            shadePath.addRect(frame, Path.Direction.CCW)
        }
        canvas.drawPath(shadePath, shadePaint)
        if (cropMode == 0) {
            canvas.drawCircle(frame.centerX(), frame.centerY(), frame.width() / 2, framePaint)
        } else {
            canvas.drawRect(frame, framePaint)
        }
    }

    /**
     * Saves the part of the picture inside the frame as a PNG named [name] in the app's cache and
     * returns its path (null when there is no picture or it could not be written).
     */
    fun cropToFile(name: String): String? {
        val bmp = bitmap ?: return null
        val inverse = Matrix()
        // A matrix that cannot be inverted cannot map the frame back to pixels, so nothing is
        // saved.
        if (!imageMatrix2.invert(inverse)) return null
        val source = RectF(frame)
        inverse.mapRect(source)
        // Clamping keeps the rectangle inside the bitmap and at least 1 px wide and high, so
        // createBitmap gets valid bounds. Example: a mapped left of -3.4 becomes -3 and then 0.
        val left = source.left.toInt().coerceIn(0, bmp.width - 1)
        val top = source.top.toInt().coerceIn(0, bmp.height - 1)
        val cropWidth = source.width().toInt().coerceIn(1, bmp.width - left)
        val cropHeight = source.height().toInt().coerceIn(1, bmp.height - top)
        val cropped = Bitmap.createBitmap(bmp, left, top, cropWidth, cropHeight)
        val file = File(context.cacheDir, name)
        return try {
            // PNG is lossless, so the quality argument has no effect; use closes the stream, and
            // any write failure lands in the catch and returns null.
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /** The frame's side as a part of the view's shorter side. */
        private const val FRAME_RATIO = 0.8f
    }
}
