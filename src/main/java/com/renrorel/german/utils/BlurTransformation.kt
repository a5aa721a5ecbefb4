package com.renrorel.german.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.renderscript.RSRuntimeException
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.renrorel.german.MyApp
import java.security.MessageDigest

/**
 * An image transformation that blurs the bitmap.
 *
 *
 * It can be configured to decrease the size of the original bitmap (i.e. increase performance).
 */
class BlurTransformation : BitmapTransformation {
    private val radius: Int
    private val sampling: Int

    @JvmOverloads
    constructor(radius: Int = defaultRadius, sampling: Int = defaultSampling): super() {
        this.radius = radius
        this.sampling = sampling
    }

    companion object {
        private var defaultRadius = 25
        private var defaultSampling = 1
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val width = toTransform.width
        val height = toTransform.height
        // Integer division: with sampling 3, a 100x100 bitmap becomes 33x33; sampling must be
        // nonzero.
        val scaledWidth = width / sampling
        val scaledHeight = height / sampling

        val bitmap = pool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        // Draws the full source into the smaller bitmap; filtering smooths the downscale.
        canvas.scale(1 / sampling.toFloat(), 1 / sampling.toFloat())
        val paint = Paint()
        paint.flags = Paint.FILTER_BITMAP_FLAG
        canvas.drawBitmap(toTransform, 0F, 0F, paint)

        var blurredBitmap: Bitmap

        blurredBitmap = try {
            // Falls back to the Java blur when the RenderScript path throws RSRuntimeException.
            RSBlur.blur(MyApp.instance, bitmap, radius)
        } catch (e: RSRuntimeException){
            FastBlur.blur(bitmap, radius, true)
        }

        return blurredBitmap
    }

    /**
     * Radius and sampling are written to the key, so they are part of the disk cache key.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("com.renrorel.german.utils.BlurTransformation(radius=$radius, sampling=$sampling)".toByteArray(Charsets.UTF_8))
    }

}
