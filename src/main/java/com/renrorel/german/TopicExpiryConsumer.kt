/*
 * Receives the topic fetched for an expired member and chooses a destination, using the handler's
 * activity, identifier and topicId.
 */
package com.renrorel.german

import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.login.UserInfo

import io.reactivex.functions.Consumer

internal class TopicExpiryConsumer(
    private val info: UserInfo,
    private val handler: DeepLinkDetailHandler,
    private val coterieDetail: CoterieDetailResponse
) : Consumer<Topic> {
    override fun accept(t: Topic) {
        checkTopicExpiry(t)
    }

    private fun checkTopicExpiry(topic: Topic) {
        // Topics created after the membership expired open the space instead of the topic
        if (info.expire_ts < topic.created_ts) {
            // If the response has no space, nothing starts.
            coterieDetail.space?.let { space ->
                NewHomeActivity.startWithCoterie(handler.activity, space, singleTop = true)
            }
        } else {
            // Equal timestamps land here, so with expire_ts 100 and created_ts 100 the topic
            // detail still opens.
            CoterieDetailActivity.launch(handler.activity, handler.identifier, handler.topicId)
        }
    }
}
