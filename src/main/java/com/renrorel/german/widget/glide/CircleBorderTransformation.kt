/*
 * Crops the incoming bitmap to a circle whose diameter is the smaller of the requested width and
 * height. It then strokes a ring in the color_FFFFFF colour around the edge and calls drawShadow
 * on the same canvas. Pixel work goes through the BitmapTransformationHelper methods. Both the
 * output and any temporary alpha-capable copy come from Glide's BitmapPool, and the copy is handed
 * back before returning.
 */
package com.renrorel.german.widget.glide

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.werb.transformation.BitmapTransformationHelper
import java.security.MessageDigest

class CircleBorderTransformation(shadowWidth: Float, private val shadowColor: Int) : BitmapTransformation(),
        BitmapTransformationHelper {
    private val id: String = javaClass.name
    /**
     * Holds the width after toPixels converts it to pixels; it serves both as the inset of the
     * image circle and as the ring's stroke width.
     */
    private val borderWidth = shadowWidth.toPixels()

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        val diameter = Math.min(outWidth, outHeight)
        val radius = diameter / 2f
        val bitmap = pool.get(diameter, diameter, getAlphaSafeConfig(toTransform))
        // A reused pool bitmap may be flagged opaque, but the corners outside the circle must stay
        // transparent.
        bitmap.setHasAlpha(true)
        val alphaSafe = toAlphaSafe(
            pool,
            toTransform
        )
        val canvas = Canvas(bitmap)
        // With a diameter of 100 and a border of 4, the image fills a circle of radius 46. The
        // ring below is stroked at radius 48 with width 4, so it covers 46 to 50 and reaches the
        // bitmap edge.
        canvas.drawCircle(
            radius,
            radius,
            radius - borderWidth,
            createBitmapPaint(
                diameter - borderWidth * 2,
                diameter - borderWidth * 2,
                alphaSafe
            )
        )
        createColorPaint(color(R.color.color_FFFFFF)).also {
            it.strokeWidth = borderWidth.toFloat()
            it.style = Paint.Style.STROKE
        }.also {
            canvas.drawCircle(
                radius, radius,
                radius - borderWidth / 2, it
            )
        }
        canvas.drawShadow()
        // Only a separate copy goes back to the pool; putting toTransform there would let Glide
        // reuse a bitmap the caller still owns.
        if(alphaSafe != toTransform){
            pool.put(alphaSafe)
        }
        return bitmap
    }

    /**
     * The cache key holds the class name, width and colour, so instances with different widths or
     * colours keep separate cached results.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$id-$borderWidth-$shadowColor".toByteArray())
    }

    /**
     * Two instances compare equal only with the same width and colour, which matches hashCode and
     * the cache key.
     */
    override fun equals(other: Any?): Boolean {
        return other is CircleBorderTransformation && other.borderWidth == borderWidth &&
                other.shadowColor == shadowColor
    }

    override fun hashCode(): Int {
        return (id.hashCode() * 31 + borderWidth.hashCode()) * 31 + shadowColor
    }
}
