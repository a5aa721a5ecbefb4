/*
 * Opens a shared topic once the coterie detail is loaded. An expired membership sends the user to
 * the home screen for the coterie's space and stops there. Otherwise, the topic's type decides how
 * the detail screen opens, and when there is no topic object the bare topicId is used instead.
 * Every screen launches from the holder's peekContext(), cast to Activity.
 */
package com.renrorel.german.ui.im.holder

import android.app.Activity
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.im.presentation.model.IMTopic
import com.renrorel.german.model.TopicType
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity

class TopicOpener(
    private val listener: SharedMessageClickListener,
    private val topic: IMTopic?,
    private val identifier: String,
    private val topicId: String?
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) =
        openTopic(coterieDetail)

    private fun openTopic(coterieDetail: CoterieDetailResponse) {
        // A null me counts as not expired, so a detail with no membership still falls through to
        // the topic.
        if (coterieDetail.me?.expired == true) {
            // If space is null, nothing opens, but the early return still applies.
            coterieDetail.space?.let {
                NewHomeActivity.startWithCoterie(
                    listener.holder.peekContext() as Activity,
                    it,
                    isExpired = true
                )
            }
            return
        }
        if (topic != null) {
            // TOPIC and any unlisted type launch the plain detail screen, check-in notes launch it
            // as a note detail, and ACTIVITY launches nothing.
            when (topic.topic_type) {
                TopicType.TOPIC.type -> {
                    CoterieDetailActivity.Navigator.launch(
                        listener.holder.peekContext() as Activity,
                        identifier,
                        topic.id,
                        from = "from_space_out"
                    )
                }
                TopicType.CHECK_IN_NOTE.type -> {
                    CoterieDetailActivity.Navigator.launch(
                        listener.holder.peekContext() as Activity,
                        identifier,
                        topic.id,
                        isNoteDetail = true,
                        from = "from_space_out"
                    )
                }
                // Activity topics deliberately open no screen from here.
                TopicType.ACTIVITY.type -> {}
                else -> CoterieDetailActivity.Navigator.launch(
                    listener.holder.peekContext() as Activity,
                    identifier,
                    topic.id,
                    from = "from_space_out"
                )
            }
        } else {
            // With no topic object and a null topicId, nothing opens.
            topicId?.let {
                CoterieDetailActivity.Navigator.launch(
                    listener.holder.peekContext() as Activity,
                    identifier,
                    topicId,
                    from = "from_space_out"
                )
            }
        }
    }
}
