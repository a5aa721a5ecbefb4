/*
 * Both functions take the topic id first, but pass the identifier first to TopicRequest, which
 * expects that order.
 */
package com.renrorel.german.network.req

/** The share-note request a topic share sends once the app is back: a topic's, or a check-in note's (the reshare). */
object ShareRequest {
    fun forTopic(topicId: String, identifier: String) = TopicRequest.shareTopicNote(identifier, topicId)

    fun forNonTopic(topicId: String, identifier: String) = TopicRequest.reshareTopicNote(identifier, topicId)
}
