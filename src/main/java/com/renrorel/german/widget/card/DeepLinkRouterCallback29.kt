/*
 * Forwards the parsed subject, the loaded space and the follow-up callback to the router's
 * dispatchPunchSubject.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.utils.ParseSubject

internal class DeepLinkRouterCallback29(
    private val subject: ParseSubject,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // A response with no me value stops here, before the space is checked.
        if (coterieDetail.me == null) {
            return
        }
        // A null space also dispatches nothing.
        coterieDetail.space?.let {
            router.dispatchPunchSubject(subject, it, afterDeeplinkGoDo)
        }
    }
}
