package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.home.coterie.notices.NoticesListActivity

/**
 * Opens the space's notices list only when a space is present; the pair's first element is the
 * coterie id.
 */
internal class DeepLinkRouterCallback21(
    private val pair: Pair<*, *>,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // A null space skips the launch silently.
        coterieDetail.space?.let {
            NoticesListActivity.launch(
                router.context as Activity,
                pair.first as String
            )
        }
    }
}
