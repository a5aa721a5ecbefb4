// Stand-in for com.github.sumimakito.awesomeqr.AwesomeQrRenderer (AwesomeQRCode, not served): encodes the content with
// the served ZXing and draws the modules into a Bitmap.
package com.github.sumimakito.awesomeqr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.github.sumimakito.awesomeqr.option.RenderOption
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.encoder.Encoder

object AwesomeQrRenderer {

    /** Draws [renderOption] on a worker thread and hands the result, or the failure, to the callbacks there. */
    @JvmStatic
    fun renderAsync(
        renderOption: RenderOption,
        resultCallback: ((RenderResult) -> Unit)?,
        errorCallback: ((Exception) -> Unit)?
    ) {
        Thread {
            val result = try {
                render(renderOption)
            } catch (e: Exception) {
                errorCallback?.invoke(e)
                return@Thread
            }
            resultCallback?.invoke(result)
        }.start()
    }

    private fun render(renderOption: RenderOption): RenderResult {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = Encoder.encode(renderOption.content, renderOption.ecl, hints).matrix
        val size = renderOption.size
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(renderOption.color.background)

        val cell = (size - 2f * renderOption.borderWidth) / matrix.width
        val dot = cell * renderOption.patternScale.coerceIn(0.01f, 1f)
        val inset = (cell - dot) / 2
        val paint = Paint().apply { isAntiAlias = renderOption.roundedPatterns }
        val rect = RectF()
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // As the library, the three position patterns fill their cells as squares (a scanner finds the code by
                // them); the other modules take the dot's scale and shape.
                val position = (x < 7 || x >= matrix.width - 7) && y < 7 || x < 7 && y >= matrix.height - 7
                paint.color = if (matrix.get(x, y).toInt() == 1) renderOption.color.dark else renderOption.color.light
                val left = renderOption.borderWidth + x * cell + if (position) 0f else inset
                val top = renderOption.borderWidth + y * cell + if (position) 0f else inset
                rect.set(left, top, left + if (position) cell else dot, top + if (position) cell else dot)
                if (renderOption.roundedPatterns && !position) {
                    canvas.drawOval(rect, paint)
                } else {
                    canvas.drawRect(rect, paint)
                }
            }
        }
        return RenderResult(bitmap)
    }
}
