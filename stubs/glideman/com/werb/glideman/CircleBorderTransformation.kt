// Stand-in for com.werb.glideman.CircleBorderTransformation (werb GlideMan, Glide 4 transformations, not served): the
// image cropped to a circle inside a ring [borderWidth] dp wide in [borderColor].
package com.werb.glideman

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class CircleBorderTransformation(private val borderWidth: Float, private val borderColor: Int) : BitmapTransformation() {
    private val key = "com.werb.glideman.CircleBorderTransformation($borderWidth,$borderColor)"

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        Shapes.circle(pool, toTransform, outWidth, outHeight, listOf(Shapes.Ring(Shapes.dp(borderWidth), borderColor)))

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = other is CircleBorderTransformation && other.key == key

    override fun hashCode(): Int = key.hashCode()
}
