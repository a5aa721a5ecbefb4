/*
 * Ignores the loaded coterie detail and opens lesson detail, taking the period, lesson id and
 * source from the triple's first, second and third elements in that order.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.AppNavigator
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.base.AppBaseActivity

internal class DeepLinkRouterCallback12(
    private val triple: Triple<*, *, *>,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // Runs even when the response has no space.
        AppNavigator.openLessonDetail(
            router.context as AppBaseActivity,
            period = triple.first as String,
            lessonId = triple.second as String,
            source = triple.third as String
        )
    }
}
