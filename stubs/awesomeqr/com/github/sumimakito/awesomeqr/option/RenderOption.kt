// Stand-in for com.github.sumimakito.awesomeqr.option.RenderOption (AwesomeQRCode, not served): what AwesomeQrRenderer
// draws.
package com.github.sumimakito.awesomeqr.option

import com.github.sumimakito.awesomeqr.option.color.Color
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class RenderOption {
    var content: String = ""
    /** Width and height of the image, in pixels. */
    var size: Int = 800
    /** Blank margin around the code, in pixels. */
    var borderWidth: Int = 20
    var ecl: ErrorCorrectionLevel = ErrorCorrectionLevel.H
    /** Share of a module's cell its dot fills (0..1]. */
    var patternScale: Float = 0.4f
    /** Whether the dots are drawn round. */
    var roundedPatterns: Boolean = false
    var color: Color = Color(false, 0xffffffff.toInt(), 0xffffffff.toInt(), 0xff000000.toInt())
}
