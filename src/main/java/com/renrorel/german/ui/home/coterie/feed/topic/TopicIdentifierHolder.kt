/*
 * Pairs a Topic with a string identifier and holds no logic.
 */
package com.renrorel.german.ui.home.coterie.feed.topic

import com.renrorel.german.model.Topic

class TopicIdentifierHolder(
    val identifier: String,
    val topic: Topic
)
