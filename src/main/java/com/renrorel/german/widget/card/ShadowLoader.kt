/*
 * Builds the card shadow bitmap and sets it on the holder's shadow image view.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R
import com.renrorel.german.utils.getShadowBitmap as createShadowBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShadowLoader(
    private val holder: MemberCardHolder
) {
    suspend fun load() {
        val context = holder.itemView.context
        // The bitmap is made on the caller's dispatcher; only the view update moves to Main, where
        // Android requires view access.
        val shadowBitmap = context.createShadowBitmap()
        withContext(Dispatchers.Main) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.shadow)
                .setImageBitmap(shadowBitmap)
        }
    }
}
