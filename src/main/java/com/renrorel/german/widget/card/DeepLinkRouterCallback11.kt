/*
 * Ignores the loaded coterie detail and opens course detail, reading the period from the pair's
 * first element and the source from its second.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.AppNavigator
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.base.AppBaseActivity

internal class DeepLinkRouterCallback11(
    private val pair: Pair<*, *>,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // Each cast throws ClassCastException if its value has another type.
        AppNavigator.openCourseDetail(
            router.context as AppBaseActivity,
            period = pair.first as String,
            source = pair.second as String
        )
    }
}
