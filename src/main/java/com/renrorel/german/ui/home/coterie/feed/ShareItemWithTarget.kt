/*
 * Loads the image at url as a 150x150 bitmap, compresses it to bytes and passes them to
 * shareCoterieWithTarget on the lifecycle scope's context. The finally block turns loading off
 * whether the load, compression or share succeeds or throws.
 */
package com.renrorel.german.ui.home.coterie.feed

import androidx.lifecycle.lifecycleScope
import com.renrorel.german.model.Coterie
import com.renrorel.german.utils.compressBitmapToBytes
import com.renrorel.german.utils.safeGet as getOrNull
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.glide.GlideLoader
import kotlinx.coroutines.withContext

suspend fun CoterieSettingFragment.shareItemWithTarget(
    url: String,
    data: ShareTopicDialog.ShareGroupFilter.ShareItem,
    coterie: Coterie
) {
    try {
        // get target
        val bitmap = GlideLoader.with(this)
            .asBitmap()
            .skipMemoryCache(true)
            .load(url)
            .into(150, 150)
            .getOrNull()

        val thumb =
            bitmap.compressBitmapToBytes(32, true)

        // Switches to the lifecycle scope's context so the dispatch runs where that scope runs.
        withContext(lifecycleScope.coroutineContext) {
            shareCoterieWithTarget(data, coterie, thumb)
        }
    } finally {
        withContext(lifecycleScope.coroutineContext) {
            dismissTargetLoading()
        }
    }
}
