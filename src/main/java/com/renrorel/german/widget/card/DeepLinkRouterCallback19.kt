/*
 * Opens the coterie detail page with the pair's two elements as its arguments, but only for a
 * space whose preview value is exactly "all".
 */
package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity

internal class DeepLinkRouterCallback19(
    private val pair: Pair<*, *>,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // A missing space, or a preview that is null or differs in any way, such as "All", opens
        // nothing, since the string comparison is exact.
        val detail = coterieDetail.space
        // Only opens the detail page when the space allows previewing everything
        if (detail != null && detail.preview == "all") {
            CoterieDetailActivity.launch(
                router.context as Activity,
                pair.first as String,
                pair.second as String
            )
        }
    }
}
