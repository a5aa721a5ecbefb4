/*
 * Pairs a non-null Bitmap with a Coterie that may be null.
 */
package com.renrorel.german.model

import android.graphics.Bitmap
import androidx.annotation.Keep

@Keep
data class ShotFooterData(
        val bitmap: Bitmap,
        val coterie: Coterie?
)
