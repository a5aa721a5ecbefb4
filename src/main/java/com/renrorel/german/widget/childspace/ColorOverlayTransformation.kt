/*
 * A Glide BitmapTransformation that paints the centre-cropped source through a BitmapShader into a
 * round rectangle on a pooled ARGB_8888 bitmap, then paints the same round rectangle again in the
 * overlay colour. The key is built from all three constructor values and backs equals, hashCode
 * and the disk-cache key. Instances with equal values therefore share cached results, and
 * different values get separate ones.
 */
package com.renrorel.german.widget.childspace

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.renrorel.german.extension.dp2pxFloat
import java.security.MessageDigest

/**
 * The cover of a child-space cell: the image centre-cropped, its corners rounded by [radius] dp, and [color] laid over
 * it at [alpha] (0..1; the colour's own alpha applies too).
 */
class ColorOverlayTransformation(private val radius: Float, private val alpha: Float, private val color: Int) :
    BitmapTransformation() {

    private val key = "com.renrorel.german.widget.childspace.ColorOverlayTransformation($radius,$alpha,$color)"

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        val result = pool.get(cropped.width, cropped.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val rect = RectF(0f, 0f, cropped.width.toFloat(), cropped.height.toFloat())
        // The radius is given in dp and converted on each call, so the corners look alike across
        // densities.
        val r = dp2pxFloat(radius)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, r, r, paint)
        val overlay = Paint(Paint.ANTI_ALIAS_FLAG)
        overlay.color = color
        // Setting color also set the colour's own alpha, which this line scales by alpha clamped
        // to 0..1. For example, an opaque colour with alpha 0.4 gives 255 * 0.4 = 102.
        overlay.alpha = (android.graphics.Color.alpha(color) * alpha.coerceIn(0f, 1f)).toInt()
        canvas.drawRoundRect(rect, r, r, overlay)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = other is ColorOverlayTransformation && other.key == key

    override fun hashCode(): Int = key.hashCode()
}
