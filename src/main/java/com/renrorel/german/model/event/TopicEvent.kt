/*
 * Wraps one Topic in an event whose topic cannot be changed.
 */
package com.renrorel.german.model.event

import com.renrorel.german.model.Topic

class TopicEvent(@get:JvmName("topic") val topic: Topic) {

    fun getTopic(): Topic {
        return topic
    }

}
