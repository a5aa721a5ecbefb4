/*
 * Opens the area list for the coterie whose id is identifier once the loaded detail has a space.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.home.coterie.area.list.AreaListActivity

internal class DeepLinkRouterCallback22(
    private val identifier: String,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // The space only gates the launch; the id comes from the constructor, not the response.
        coterieDetail.space?.let {
            AreaListActivity.launch(
                router.context as Activity,
                coterieId = identifier
            )
        }
    }
}
