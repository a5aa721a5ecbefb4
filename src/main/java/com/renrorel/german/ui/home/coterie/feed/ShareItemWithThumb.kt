/*
 * Follows the same flow as shareItemWithTarget, but reads the bitmap with get() and shares through
 * shareCoterieWithThumb, which also sets inviteName. dismissCoterieLoading runs in the finally
 * block.
 */
package com.renrorel.german.ui.home.coterie.feed

import androidx.lifecycle.lifecycleScope
import com.renrorel.german.model.Coterie
import com.renrorel.german.utils.compressBitmapToBytes
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.glide.GlideLoader
import kotlinx.coroutines.withContext

suspend fun CoterieSettingFragment.shareItemWithThumb(
    url: String,
    data: ShareTopicDialog.ShareGroupFilter.ShareItem,
    coterie: Coterie
) {
    try {
        // get thumb
        val bitmap = GlideLoader.with(this)
            .asBitmap()
            .skipMemoryCache(true)
            .load(url)
            .into(150, 150)
            .get()
        val thumb =
            bitmap.compressBitmapToBytes(32, true)

        withContext(lifecycleScope.coroutineContext) {
            shareCoterieWithThumb(data, coterie, thumb)
        }
    } finally {
        // Runs even when loading or sharing throws, so loading is turned off on failure too.
        withContext(lifecycleScope.coroutineContext) {
            dismissCoterieLoading()
        }
    }
}
