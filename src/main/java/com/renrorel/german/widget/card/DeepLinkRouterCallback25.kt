/*
 * Opens the apply detail page with the pair's second element as the coterie id, whatever the
 * loaded response contains.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.notify.ApplyDetailActivity

internal class DeepLinkRouterCallback25(
    private val pair: Pair<*, *>,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // The router's context must be an Activity for the cast to succeed.
        ApplyDetailActivity.launcher.start(
            router.context as Activity,
            coterieId = pair.second as String
        )
    }
}
