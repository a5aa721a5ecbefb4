/*
 * Opens the home screen on the loaded space as a deep-link entry, preselecting the topic whose id
 * is the pair's second element.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.api.response.CoterieDetailResponse

internal class DeepLinkRouterCallback17(
    private val pair: Pair<*, *>,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // When the response carries no space, nothing is opened.
        coterieDetail.space?.let {
            NewHomeActivity.startWithCoterie(
                router.context as Activity,
                coterie = it,
                fromDeeplink = true,
                selectedTopicId = pair.second as String
            )
        }
    }
}
