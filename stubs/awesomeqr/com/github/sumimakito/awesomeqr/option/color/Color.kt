// Stand-in for com.github.sumimakito.awesomeqr.option.color.Color (AwesomeQRCode, not served): the colors of a QR code.
package com.github.sumimakito.awesomeqr.option.color

/** [background] fills the image, [light] and [dark] paint the light and dark modules; [auto] is kept as given. */
class Color(
    var auto: Boolean,
    var background: Int,
    var light: Int,
    var dark: Int
)
