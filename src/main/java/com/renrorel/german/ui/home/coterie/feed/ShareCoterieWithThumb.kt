/*
 * Shares the coterie as a link to the item's shareTo, the same way shareCoterieWithTarget does,
 * but also fills inviteName on the ShareCoterie payload before dispatching it.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.model.Coterie
import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.widget.ShareTopicDialog

fun CoterieSettingFragment.shareCoterieWithThumb(
    data: ShareTopicDialog.ShareGroupFilter.ShareItem,
    coterie: Coterie,
    thumb: ByteArray
) {
    ShareDispatcher().share(
        ShareData(
            data.shareTo, ShareType.LINK.name, ShareCoterie(
                coterie, thumb = thumb
            ).apply {
                // Falls back to an empty string when getCoterieDetail() or its me is null, so
                // inviteName is never null.
                this.inviteName = getCoterieDetail()?.me?.nickname ?: ""
            }
        ))
}
