/*
 * Loads the url as a 150 by 150 bitmap, bypassing the memory cache, and compresses it into
 * thumbnail bytes. It then shares the coterie as a LINK to the chosen target, with the member's
 * nickname as the invite name. Any exception skips sharing, but loading is hidden in both cases.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.utils.compressBitmapToBytes
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.glide.GlideLoader
import kotlinx.coroutines.withContext

suspend fun CoterieFragment.shareCoterieItem(url: String?, data: ShareTopicDialog.ShareGroupFilter.ShareItem) {
    try {
        // Glide's get() blocks until the image is ready, so this must run off the main thread.
        val bm = compressBitmapToBytes(
            GlideLoader.with(this)
                .asBitmap()
                .skipMemoryCache(true)
                .load(url)
                .submit(150, 150)
                .get(),
            32,
            true
        )
        val dispatcher = ShareDispatcher()
        val shareTo = data.shareTo
        val share = ShareCoterie(coterie, thumb = bm)
        // With no detail or no member, the invite name falls back to an empty string.
        share.inviteName = coterieDetail?.me?.nickname ?: ""
        dispatcher.share(ShareData(shareTo, ShareType.LINK.name, share))
    } catch (ex: Exception) {
        // sharing is skipped when the thumbnail cannot be prepared
    }
    withContext(this.coroutineContext) {
        showLoading(false)
    }
}
