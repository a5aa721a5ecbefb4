/*
 * Shares a coterie as a link. It loads the image at url through Glide as a 150 by 150 bitmap,
 * compresses it into thumbnail bytes, wraps those with the coterie in ShareCoterie and hands the
 * result to ShareDispatcher for data.shareTo. The finally block hides the loading indicator
 * whether sharing succeeds or throws.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.model.Coterie
import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.utils.compressBitmapToBytes
import com.renrorel.german.utils.safeGet as getOrNull
import com.renrorel.german.widget.ShareTopicDialog
import com.bumptech.glide.Glide as GlideApp
import kotlinx.coroutines.withContext

internal suspend fun CoteriePreviewFragment.shareItemClick(
    url: String,
    data: ShareTopicDialog.ShareGroupFilter.ShareItem,
    coterie: Coterie
) {
    try {
        val g = GlideApp.with(this)
            .asBitmap()
            .skipMemoryCache(true)
            .load(url)
        val x = g.into(150, 150)
        // The bitmap from getOrNull goes straight to compression, with 32 and true passed through
        // unchanged.
        val bmp = compressBitmapToBytes(x.getOrNull(), 32, true)
        val share = ShareCoterie(
            coterie,
            thumb = bmp
        )
        ShareDispatcher().share(
            ShareData(
                data.shareTo,
                ShareType.LINK.name,
                share
            )
        )
    } finally {
        // Any exception from loading or sharing still propagates to the caller, but only after the
        // loader is hidden.
        withContext(coroutineContext) {
            showLoading(false)
        }
    }
}
