// Stand-in for com.werb.glideman.CircleBorderWithPaddingTransformation (werb GlideMan, Glide 4 transformations, not
// served): the image cropped to a circle inside a ring [paddingWidth] dp wide in [paddingColor], itself inside a ring
// [borderWidth] dp wide in [borderColor].
package com.werb.glideman

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class CircleBorderWithPaddingTransformation(
    private val borderWidth: Float,
    private val borderColor: Int,
    private val paddingWidth: Float,
    private val paddingColor: Int
) : BitmapTransformation() {
    private val key = "com.werb.glideman.CircleBorderWithPaddingTransformation($borderWidth,$borderColor,$paddingWidth,$paddingColor)"

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        Shapes.circle(
            pool, toTransform, outWidth, outHeight,
            listOf(Shapes.Ring(Shapes.dp(borderWidth), borderColor), Shapes.Ring(Shapes.dp(paddingWidth), paddingColor))
        )

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = other is CircleBorderWithPaddingTransformation && other.key == key

    override fun hashCode(): Int = key.hashCode()
}
