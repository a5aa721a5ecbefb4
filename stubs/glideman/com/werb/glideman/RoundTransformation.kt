// Stand-in for com.werb.glideman.RoundTransformation (werb GlideMan, Glide 4 transformations, not served): the image
// with its corners rounded by [radius] dp.
package com.werb.glideman

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Rounds all four corners by one radius, in dp, through Shapes.roundRect; equality and the cache
 * key follow the radius.
 */
class RoundTransformation(private val radius: Float) : BitmapTransformation() {
    private val key = "com.werb.glideman.RoundTransformation($radius)"

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        Shapes.roundRect(pool, toTransform, FloatArray(4) { Shapes.dp(radius) })

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = other is RoundTransformation && other.key == key

    override fun hashCode(): Int = key.hashCode()
}
