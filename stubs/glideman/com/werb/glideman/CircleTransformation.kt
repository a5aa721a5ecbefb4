// Stand-in for com.werb.glideman.CircleTransformation (werb GlideMan, Glide 4 transformations, not served): the image
// cropped to a circle.
package com.werb.glideman

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Crops to a circle through Shapes.circle with no rings; its fixed key makes every instance equal
 * and share cached results.
 */
class CircleTransformation : BitmapTransformation() {
    private val key = "com.werb.glideman.CircleTransformation"

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        Shapes.circle(pool, toTransform, outWidth, outHeight, emptyList())

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = other is CircleTransformation && other.key == key

    override fun hashCode(): Int = key.hashCode()
}
