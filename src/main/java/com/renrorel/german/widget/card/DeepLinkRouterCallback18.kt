/*
 * Opens the member detail page for the user whose id is held in identifier, but only when the
 * loaded coterie detail has a space.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity

internal class DeepLinkRouterCallback18(
    private val identifier: String,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // The space itself is not passed on; it only gates the launch.
        coterieDetail.space?.let {
            MemberDetailActivity.start(
                router.context as Activity,
                userId = identifier
            )
        }
    }
}
