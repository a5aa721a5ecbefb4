package com.renrorel.german.ui.home.coterie.feed

import android.graphics.Bitmap
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R

/**
 * Puts the decoded header images into the large icon background and the small toolbar avatar
 * background.
 */
class CoteriePreviewBitmapUpdate(
    private val fragment: CoteriePreviewFragment,
    private val bmp: Bitmap,
    private val smallBmp: Bitmap
) {

    fun update() {
        fragment.requireView().findViewById<AppCompatImageView>(R.id.icon_bg).apply {
            setImageBitmap(bmp)
        }
        fragment.requireView().findViewById<AppCompatImageView>(R.id.action_avatar_bg).apply {
            setImageBitmap(smallBmp)
        }
    }
}
