/*
 * Puts a large and a small bitmap into two image views in the preview fragment's layout. Call
 * update only while the fragment has a view.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.R.id as ViewIds
import android.graphics.Bitmap
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R

class CoteriePreviewBitmapUpdate(
    private val fragment: CoteriePreviewFragment,
    private val bmp: Bitmap,
    private val smallBmp: Bitmap
) {

    fun update() {
        // requireView throws IllegalStateException if the fragment has no view yet or its view was
        // destroyed.
        fragment.requireView().findViewById<AppCompatImageView>(ViewIds.icon_bg).apply {
            setImageBitmap(bmp)
        }
        fragment.requireView().findViewById<AppCompatImageView>(ViewIds.action_avatar_bg).apply {
            setImageBitmap(smallBmp)
        }
    }
}
