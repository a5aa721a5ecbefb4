package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.utils.createShadowBitmap
import kotlinx.coroutines.withContext

internal suspend fun CoteriePreviewFragment.prepareShadowBitmaps() {
    val shadowDrawable = createShadowBitmap(activity!!)
    // The landing-page shadow is built with twice a 19f radius and the extra flag set, unlike the
    // default one above.
    val shadowDrawableLandingPage = createShadowBitmap(activity!!, 19f * 2, true)
    withContext(coroutineContext) {
        applyShadowBitmaps(shadowDrawable, shadowDrawableLandingPage)
    }
}
