/*
 * Routes a topic-message click once the coterie detail has loaded. A member marked expired is sent
 * to the home screen for the space. Otherwise the topic opens the coterie detail screen, falling
 * back to the bare topicId when topic is null. Check-in notes open in note mode, and activity
 * topics open nothing.
 */
package com.renrorel.german.ui.im.holder

import android.app.Activity
import android.content.Context
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.im.presentation.model.IMTopic
import com.renrorel.german.model.TopicType
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity

class TopicDetailHandler(
    val listener: MessageClickListener,
    val act: Context, val topic: IMTopic?, val identifier: String, val topicId: String?
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(detail: CoterieDetailResponse) {
        val coterieDetail = detail
        val member = coterieDetail.me
        // expired is compared with true, so a null flag counts as not expired.
        if (member != null && member.expired==true) {
            NewHomeActivity.startWithCoterie(
                act as Activity,
                coterieDetail.space ?: return,
                isExpired = true
            )
            return
        }

        topic?.let {
            when (it.topic_type) {
                TopicType.TOPIC.type -> CoterieDetailActivity.Navigator.launch(
                    act as Activity, identifier, it.id, from = "from_space_out"
                )
                TopicType.CHECK_IN_NOTE.type -> CoterieDetailActivity.Navigator.launch(
                    act as Activity, identifier, it.id, isNoteDetail = true, from = "from_space_out"
                )
                // Activity topics open nothing but still reach the return below, so the topicId
                // fallback is skipped.
                TopicType.ACTIVITY.type -> {
                }
                else -> CoterieDetailActivity.Navigator.launch(
                    act as Activity, identifier, it.id, from = "from_space_out"
                )
            }
            return
        }


        // This is reached only when topic is null, and a null topicId means no navigation. act
        // must be an Activity, or the cast throws.
        listener.holder.let {
            topicId?.let {
                CoterieDetailActivity.Navigator.launch(
                    act as Activity, identifier, it, from = "from_space_out"
                )
            }
        }
    }
}
