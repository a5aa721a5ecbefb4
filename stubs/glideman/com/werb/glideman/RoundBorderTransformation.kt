// Stand-in for com.werb.glideman.RoundBorderTransformation (werb GlideMan, Glide 4 transformations, not served): the
// image with its corners rounded by [radius] dp and a border [borderWidth] dp wide in [borderColor] along its edge.
package com.werb.glideman

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class RoundBorderTransformation(private val radius: Float, private val borderWidth: Float, private val borderColor: Int) : BitmapTransformation() {
    private val key = "com.werb.glideman.RoundBorderTransformation($radius,$borderWidth,$borderColor)"

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        Shapes.roundRect(
            pool, toTransform, FloatArray(4) { Shapes.dp(radius) }, Shapes.Ring(Shapes.dp(borderWidth), borderColor)
        )

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = other is RoundBorderTransformation && other.key == key

    override fun hashCode(): Int = key.hashCode()
}
