// Stand-in for com.github.sumimakito.awesomeqr.RenderResult (AwesomeQRCode, not served): the drawn QR code.
package com.github.sumimakito.awesomeqr

import android.graphics.Bitmap

class RenderResult(val bitmap: Bitmap?)
