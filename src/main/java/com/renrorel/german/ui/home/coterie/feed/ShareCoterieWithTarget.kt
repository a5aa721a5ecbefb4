/*
 * Builds a link-type ShareData for the chosen item's shareTo, wrapping the coterie and its
 * thumbnail bytes, and hands it to a new ShareDispatcher. Unlike shareCoterieWithThumb, it sets no
 * inviteName.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.model.Coterie
import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.widget.ShareTopicDialog

fun CoterieSettingFragment.shareCoterieWithTarget(
    data: ShareTopicDialog.ShareGroupFilter.ShareItem,
    coterie: Coterie,
    thumb: ByteArray
) {
    ShareDispatcher().share(ShareData(data.shareTo, ShareType.LINK.name, ShareCoterie(coterie, thumb = thumb)))
}
