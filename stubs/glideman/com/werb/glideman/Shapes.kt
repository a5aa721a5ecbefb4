// Part of the stand-in for werb GlideMan (Glide 4 transformations, not served): the drawing its transformations share.
package com.werb.glideman

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import kotlin.math.max
import kotlin.math.min

internal object Shapes {

    /** A ring of [width] pixels in [color]. */
    class Ring(val width: Float, val color: Int)

    fun dp(value: Float): Float = value * Resources.getSystem().displayMetrics.density

    private fun newBitmap(pool: BitmapPool, width: Int, height: Int): Bitmap =
        pool.get(width, height, Bitmap.Config.ARGB_8888).apply { setHasAlpha(true) }

    /** A paint that fills with [image] scaled to cover [rect] and centred on it. */
    fun imagePaint(image: Bitmap, rect: RectF): Paint {
        val scale = max(rect.width() / image.width, rect.height() / image.height)
        val shader = BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(Matrix().apply {
            setScale(scale, scale)
            postTranslate(rect.centerX() - image.width * scale / 2, rect.centerY() - image.height * scale / 2)
        })
        return Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { this.shader = shader }
    }

    private fun strokePaint(ring: Ring) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ring.width
        color = ring.color
    }

    /**
     * The image cropped to a circle as wide as the shorter of [outWidth] and [outHeight], inside [rings] drawn from the
     * edge inwards and then [padding] pixels left transparent.
     */
    fun circle(pool: BitmapPool, image: Bitmap, outWidth: Int, outHeight: Int, rings: List<Ring>, padding: Float = 0f): Bitmap {
        val size = min(outWidth, outHeight)
        val bitmap = newBitmap(pool, size, size)
        val canvas = Canvas(bitmap)
        val center = size / 2f
        val inset = rings.sumOf { it.width.toDouble() }.toFloat() + padding
        canvas.drawCircle(center, center, center - inset, imagePaint(image, RectF(inset, inset, size - inset, size - inset)))
        var outer = 0f
        for (ring in rings) {
            if (ring.width > 0) canvas.drawCircle(center, center, center - outer - ring.width / 2, strokePaint(ring))
            outer += ring.width
        }
        canvas.setBitmap(null)
        return bitmap
    }

    /**
     * The image with its corners rounded by the radii (left top, right top, right bottom, left bottom), and a [border]
     * drawn along its edge if given.
     */
    fun roundRect(pool: BitmapPool, image: Bitmap, radii: FloatArray, border: Ring? = null): Bitmap {
        val width = image.width
        val height = image.height
        val bitmap = newBitmap(pool, width, height)
        val canvas = Canvas(bitmap)
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawPath(roundPath(rect, radii), imagePaint(image, rect))
        if (border != null && border.width > 0) {
            val half = border.width / 2
            val inner = RectF(half, half, width - half, height - half)
            canvas.drawPath(roundPath(inner, FloatArray(4) { max(0f, radii[it] - half) }), strokePaint(border))
        }
        canvas.setBitmap(null)
        return bitmap
    }

    private fun roundPath(rect: RectF, radii: FloatArray) = Path().apply {
        val (lt, rt, rb, lb) = radii
        addRoundRect(rect, floatArrayOf(lt, lt, rt, rt, rb, rb, lb, lb), Path.Direction.CW)
    }

    /** The image blurred with three box-blur passes of [radius] pixels each way (close to a Gaussian blur). */
    fun blur(pool: BitmapPool, image: Bitmap, radius: Int): Bitmap {
        val width = image.width
        val height = image.height
        val pixels = IntArray(width * height)
        image.getPixels(pixels, 0, width, 0, 0, width, height)
        val buffer = IntArray(pixels.size)
        val r = max(1, radius)
        repeat(3) {
            boxPass(pixels, buffer, width, height, r, true)
            boxPass(buffer, pixels, width, height, r, false)
        }
        val bitmap = newBitmap(pool, width, height)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /** One pass along the rows (or the columns): each pixel becomes the mean of the 2r+1 pixels around it, edges repeated. */
    private fun boxPass(src: IntArray, dst: IntArray, width: Int, height: Int, r: Int, rows: Boolean) {
        val lines = if (rows) height else width
        val length = if (rows) width else height
        val step = if (rows) 1 else width
        val window = 2 * r + 1
        for (line in 0 until lines) {
            val start = if (rows) line * width else line
            var a = 0
            var red = 0
            var green = 0
            var blue = 0
            for (i in -r..r) {
                val p = src[start + i.coerceIn(0, length - 1) * step]
                a += p ushr 24
                red += (p shr 16) and 0xff
                green += (p shr 8) and 0xff
                blue += p and 0xff
            }
            for (i in 0 until length) {
                dst[start + i * step] = ((a / window) shl 24) or ((red / window) shl 16) or ((green / window) shl 8) or (blue / window)
                val out = src[start + (i - r).coerceIn(0, length - 1) * step]
                val inn = src[start + (i + r + 1).coerceIn(0, length - 1) * step]
                a += (inn ushr 24) - (out ushr 24)
                red += ((inn shr 16) and 0xff) - ((out shr 16) and 0xff)
                green += ((inn shr 8) and 0xff) - ((out shr 8) and 0xff)
                blue += (inn and 0xff) - (out and 0xff)
            }
        }
    }
}
