/*
 * Approximates a Gaussian blur with repeated box blurs on a pixel array. blur copies the pixels
 * out, runs three horizontal-then-vertical pass pairs through a scratch buffer, and writes the
 * result back. boxPass keeps running channel sums over a 2r+1 window, so the cost per pixel does
 * not grow with the radius.
 */
package com.renrorel.german.utils

import android.graphics.Bitmap
import kotlin.math.max

/**
 * Blurs a bitmap in plain code, without RenderScript: three box-blur passes each way, close to a
 * Gaussian blur (BlurTransformation's fallback).
 */
object FastBlur {

    /**
     * [sentBitmap] blurred with [radius] pixels; written into [sentBitmap] itself when
     * [canReuseInBitmap] (and it is mutable), else into a copy.
     */
    fun blur(sentBitmap: Bitmap, radius: Int, canReuseInBitmap: Boolean): Bitmap {
        val bitmap = if (canReuseInBitmap && sentBitmap.isMutable) {
            sentBitmap
        } else {
            // A null config falls back to ARGB_8888. The copy is mutable so that setPixels below
            // can write to it.
            sentBitmap.copy(sentBitmap.config ?: Bitmap.Config.ARGB_8888, true)
        }
        val width = bitmap.width
        val height = bitmap.height
        if (width == 0 || height == 0) return bitmap
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val buffer = IntArray(pixels.size)
        // A radius of 0 or below still blurs with r = 1.
        val r = max(1, radius)
        repeat(3) {
            boxPass(pixels, buffer, width, height, r, true)
            // The horizontal pass reads pixels and writes buffer, and the vertical one reads
            // buffer and writes pixels, so after three pairs the result is in pixels.
            boxPass(buffer, pixels, width, height, r, false)
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /** One pass along the rows (or columns): each pixel becomes the mean of the 2r+1 around it, edges repeated. */
    private fun boxPass(src: IntArray, dst: IntArray, width: Int, height: Int, r: Int, rows: Boolean) {
        val lines = if (rows) height else width
        val length = if (rows) width else height
        val step = if (rows) 1 else width
        val window = 2 * r + 1
        for (line in 0 until lines) {
            val start = if (rows) line * width else line
            var alpha = 0
            var red = 0
            var green = 0
            var blue = 0
            for (i in -r..r) {
                val p = src[start + i.coerceIn(0, length - 1) * step]
                alpha += p ushr 24
                red += (p shr 16) and 0xff
                green += (p shr 8) and 0xff
                blue += p and 0xff
            }
            for (i in 0 until length) {
                dst[start + i * step] =
                    ((alpha / window) shl 24) or ((red / window) shl 16) or ((green / window) shl 8) or (blue / window)
                // Slides the window one step: it drops the pixel at i - r and adds the one at i +
                // r + 1, both clamped to the line. With r = 1 and reds 0, 30, 60, the outputs are
                // 10, 30 and 50, each sum divided by 3 and truncated.
                val out = src[start + (i - r).coerceIn(0, length - 1) * step]
                val inn = src[start + (i + r + 1).coerceIn(0, length - 1) * step]
                alpha += (inn ushr 24) - (out ushr 24)
                red += ((inn shr 16) and 0xff) - ((out shr 16) and 0xff)
                green += ((inn shr 8) and 0xff) - ((out shr 8) and 0xff)
                blue += (inn and 0xff) - (out and 0xff)
            }
        }
    }
}
