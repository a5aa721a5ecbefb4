package com.renrorel.german.ui.mall

import android.app.Activity
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.ui.base.BaseShareFragment
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity

/** The share info the tap fetched (set by setupShareClick before the dialog is first built). */
internal fun BaseShareFragment.enableAdd(): ShareInfo = shareInfo

/** The goods images in the photo preview; the preview has no goods-specific mode, so [fromGoods] changes nothing. */
internal fun PhotoPreviewActivity.PreviewLauncher.start(
    activity: Activity,
    images: List<PhotoPreViewBean>,
    currentPath: String,
    fromGoods: Boolean
) = start(activity, images, currentPath)
