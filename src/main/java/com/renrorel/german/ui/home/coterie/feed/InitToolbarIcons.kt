/*
 * Builds two shadow bitmaps on the calling coroutine's dispatcher: a default one and a smaller one
 * with 38f and true. It then switches to the main dispatcher to set them on the toolbar icon
 * backgrounds.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.R.id as ViewIds
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.utils.getShadowBitmap as createShadowBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoterieFragment.initToolbarIcons() {
    val bmp = MyApp.instance.createShadowBitmap()
    val smallBmp = MyApp.instance.createShadowBitmap(38f, true)
    // View changes need the main thread; the nullable casts skip any view that is not found.
    withContext(Dispatchers.Main) {
        (findCachedViewById(ViewIds.icon_bg) as AppCompatImageView?)?.setImageBitmap(bmp)
        (findCachedViewById(ViewIds.action_avatar_bg) as AppCompatImageView?)
            ?.setImageBitmap(smallBmp)
    }
}
