/*
 * Shares the coterie as a link. It loads the image at the URL as a 150x150 bitmap without using
 * the memory cache, compresses it into thumbnail bytes, and dispatches LINK share data. A
 * follow-up step then runs after the share attempt.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.utils.compressBitmapToBytes
import com.renrorel.german.utils.safeGet as getOrNull
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.glide.GlideLoader
import kotlinx.coroutines.withContext

/**
 * 以链接形式分享圈子，附带缩略图
 */
internal suspend fun CoterieFragment.shareLink(url: String, data: ShareTopicDialog.ShareGroupFilter.ShareItem) {
    // Any exception from loading, compressing or dispatching is printed and swallowed, so the
    // follow-up below still runs after a failure.
    try {
        val target = GlideLoader.with(this).asBitmap().skipMemoryCache(true).load(url).into(150, 150)
        val thumb = target.getOrNull().compressBitmapToBytes(32, true)
        ShareDispatcher().share(ShareData(
            shareTo = data.shareTo,
            shareType = ShareType.LINK.name,
            shareCoterie = ShareCoterie(getCoterie(), thumb = thumb)
        ))
    }catch (e: Exception){
        e.printStackTrace()
    }
    // 分享后的需要处理的操作
    withContext(coroutineContext){
        shareLinkFollowUp(url, data)
    }

}
