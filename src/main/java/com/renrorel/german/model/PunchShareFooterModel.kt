/*
 * Holds a share footer's QR code text, coterie and an optional bitmap.
 */
package com.renrorel.german.model

import android.graphics.Bitmap
import androidx.annotation.Keep

@Keep
data class PunchShareFooterModel(
    var qrCode: String = "", //二维码
    val coterie: Coterie?,
    var bitmap: Bitmap? = null,
)
