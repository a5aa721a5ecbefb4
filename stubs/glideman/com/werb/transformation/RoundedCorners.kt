// Stand-in for com.werb.transformation.RoundedCorners (a werb Glide 4 transformation under the name the app uses, not
// served): the image with its corners rounded by [radius] dp.
package com.werb.transformation

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.werb.glideman.Shapes
import java.security.MessageDigest

class RoundedCorners(private val radius: Float) : BitmapTransformation() {
    private val key = "com.werb.transformation.RoundedCorners($radius)"

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        Shapes.roundRect(pool, toTransform, FloatArray(4) { Shapes.dp(radius) })

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = other is RoundedCorners && other.key == key

    override fun hashCode(): Int = key.hashCode()
}
