/*
 * Ignores the loaded coterie detail and opens the live editor, with the pair's first element as
 * the coterie id and its second as the coterie name.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.browser.CreateLiveActivity

internal class DeepLinkRouterCallback14(
    private val pair: Pair<*, *>,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // Runs whether or not the response holds a space.
        CreateLiveActivity.launcher.openLiveEditor(
            router.context as Activity,
            coterieId = pair.first as String,
            coterieName = pair.second as String
        )
    }
}
