// Stand-in for com.werb.transformation.BitmapTransformationHelper (a helper of werb's Glide 4 transformations under the
// name the app uses, not served): drawing steps for a BitmapTransformation that implements it.
package com.werb.transformation

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

interface BitmapTransformationHelper {

    /** This many dp in pixels. */
    fun Float.toPixels(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()

    /** A config with an alpha channel for a copy of [bitmap]: RGBA_F16 stays, anything else becomes ARGB_8888. */
    fun getAlphaSafeConfig(bitmap: Bitmap): Bitmap.Config =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.config == Bitmap.Config.RGBA_F16) {
            Bitmap.Config.RGBA_F16
        } else {
            Bitmap.Config.ARGB_8888
        }

    /** [bitmap] itself when its config keeps alpha, otherwise a copy from [pool] in such a config. */
    fun toAlphaSafe(pool: BitmapPool, bitmap: Bitmap): Bitmap {
        val config = getAlphaSafeConfig(bitmap)
        if (bitmap.config == config) return bitmap
        val copy = pool.get(bitmap.width, bitmap.height, config)
        Canvas(copy).apply {
            drawBitmap(bitmap, 0f, 0f, null)
            setBitmap(null)
        }
        return copy
    }

    /** A paint that fills with [bitmap] scaled to cover the box (0, 0)-([width], [height]), centred in it. */
    fun createBitmapPaint(width: Int, height: Int, bitmap: Bitmap): Paint {
        val scale = max(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(Matrix().apply {
            setScale(scale, scale)
            postTranslate((width - bitmap.width * scale) / 2, (height - bitmap.height * scale) / 2)
        })
        return Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { this.shader = shader }
    }

    fun createColorPaint(color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    /** A faint one-pixel shadow line around the circle that fills this canvas. */
    fun Canvas.drawShadow() {
        val radius = min(width, height) / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = Color.argb(0x33, 0, 0, 0)
        }
        drawCircle(width / 2f, height / 2f, radius - 0.5f, paint)
    }
}
