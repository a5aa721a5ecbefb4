// Stand-in for com.werb.transformation.AvatarTransformation (a werb Glide 4 transformation under the name the app
// uses, not served): an avatar: the image cropped to a circle.
package com.werb.transformation

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.werb.glideman.Shapes
import java.security.MessageDigest

class AvatarTransformation : BitmapTransformation() {
    private val key = "com.werb.transformation.AvatarTransformation"

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        Shapes.circle(pool, toTransform, outWidth, outHeight, emptyList())

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = other is AvatarTransformation && other.key == key

    override fun hashCode(): Int = key.hashCode()
}
