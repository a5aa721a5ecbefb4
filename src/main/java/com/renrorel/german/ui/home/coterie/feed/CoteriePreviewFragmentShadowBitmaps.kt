/*
 * Builds two shadow bitmaps from the fragment's activity, the second with 19f * 2 (38f) and true,
 * then passes both to applyShadowBitmaps in the caller's coroutine context.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.utils.getShadowBitmap as createShadowBitmap
import kotlinx.coroutines.withContext

internal suspend fun CoteriePreviewFragment.prepareShadowBitmaps() {
    // activity!! throws if the fragment is no longer attached when this runs.
    val shadowDrawable = activity!!.createShadowBitmap()
    val shadowDrawableLandingPage = activity!!.createShadowBitmap(19f * 2, true)
    withContext(coroutineContext) {
        applyShadowBitmaps(shadowDrawable, shadowDrawableLandingPage)
    }
}
