/*
 * Defines a view that can render its current contents into a Bitmap.
 */
package com.renrorel.german.widget.share.space_share

import android.graphics.Bitmap

interface BitmapCapturable {
    fun captureBitmap(): Bitmap
}
