// Stand-in for com.werb.glideman.RoundDetailTransformation (werb GlideMan, Glide 4 transformations, not served): the
// image with each corner rounded by its own radius in dp.
package com.werb.glideman

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Rounds each corner through Shapes.roundRect, with every radius converted from dp; the arguments
 * are passed in clockwise order, so rightBottom goes third and leftBottom last.
 */
class RoundDetailTransformation(
    private val leftTop: Float,
    private val rightTop: Float,
    private val leftBottom: Float,
    private val rightBottom: Float
) : BitmapTransformation() {
    private val key = "com.werb.glideman.RoundDetailTransformation($leftTop,$rightTop,$leftBottom,$rightBottom)"

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        Shapes.roundRect(
            pool, toTransform,
            floatArrayOf(Shapes.dp(leftTop), Shapes.dp(rightTop), Shapes.dp(rightBottom), Shapes.dp(leftBottom))
        )

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = other is RoundDetailTransformation && other.key == key

    override fun hashCode(): Int = key.hashCode()
}
