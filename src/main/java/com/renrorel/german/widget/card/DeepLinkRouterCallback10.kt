/*
 * Reacts to a loaded coterie detail by opening the home screen on its space, flagged as a
 * deep-link entry with auto-open on and the pair's second element as the source.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.api.response.CoterieDetailResponse

internal class DeepLinkRouterCallback10(
    private val pair: Pair<*, *>,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // A response without a space opens nothing; the casts throw ClassCastException if the
        // context is not an Activity or the second element is not a String.
        coterieDetail.space?.let {
            NewHomeActivity.startWithCoterie(
                router.context as Activity,
                coterie = it,
                fromDeeplink = true,
                source = pair.second as String,
                autoOpen = true
            )
        }
    }
}
