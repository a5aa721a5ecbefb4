/*
 * Hands the loaded space and the parsed comment or reply to the router's loadTopicForReply,
 * passing the follow-up callback along unchanged.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.utils.ParseCommentOrReply

internal class DeepLinkRouterCallback28(
    private val reply: ParseCommentOrReply,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // Without a space nothing is forwarded.
        coterieDetail.space?.let {
            router.loadTopicForReply(it, reply, afterDeeplinkGoDo = afterDeeplinkGoDo)
        }
    }
}
