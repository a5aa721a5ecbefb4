/*
 * Pairs a topic with a coterie identifier, and isMyTopic checks ownership against the cached
 * coterie.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.model.Topic
import java.io.Serializable

data class TopicVote(var topic: Topic, val identifier: String) : Serializable {
    /**
     * 预览模式
     */
    var isPreview: Boolean = false

    /**
     * Looks up the current member's id; if the coterie or member is missing, null goes to
     * topic.isMyTopic.
     */
    fun isMyTopic(): Boolean {
        val coterie = SingleCoterieCache.getCoterie(identifier)
        val myId = coterie?.me?.id
        return topic.isMyTopic(myId)
    }
}
