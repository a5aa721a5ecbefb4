// Stand-in for com.werb.glideman.BlurTransformation (werb GlideMan, Glide 4 transformations, not served): the image
// blurred with a radius of [radius] pixels.
package com.werb.glideman

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest
import kotlin.math.roundToInt

/**
 * Blurs through Shapes.blur at the radius rounded to whole pixels; its key, which holds the
 * radius, decides equality, hashing and the disk-cache key.
 */
class BlurTransformation(context: Context, private val radius: Float) : BitmapTransformation() {
    private val key = "com.werb.glideman.BlurTransformation($radius)"

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        Shapes.blur(pool, toTransform, radius.roundToInt())

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = other is BlurTransformation && other.key == key

    override fun hashCode(): Int = key.hashCode()
}
