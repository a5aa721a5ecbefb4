/*
 * Ignores the loaded coterie detail and opens the lesson comment page with replying enabled, using
 * the parsed comment's identifier as the period together with its lesson and comment ids.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.AppNavigator
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.ParseCourseComment

internal class DeepLinkRouterCallback13(
    private val comment: ParseCourseComment,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // The router's context must be an AppBaseActivity or the cast throws.
        AppNavigator.openLessonComment(
            router.context as AppBaseActivity,
            period = comment.identifier,
            lessonId = comment.lessonId,
            commentId = comment.commentId,
            openReply = true
        )
    }
}
