package com.renrorel.german.ui.mall

import android.app.Activity
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity

/** The goods images in the photo preview; the preview has no goods-specific mode, so [fromGoods] changes nothing. */
internal fun PhotoPreviewActivity.PreviewLauncher.start(
    activity: Activity,
    images: List<PhotoPreViewBean>,
    currentPath: String,
    fromGoods: Boolean
) = start(activity, images, currentPath)
