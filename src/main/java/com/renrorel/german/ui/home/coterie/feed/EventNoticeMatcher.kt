/*
 * Predicate that is true for a Notice whose id equals the id of the event's topic.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.model.Notice
import com.renrorel.german.ui.home.coterie.TopicAction

internal class EventNoticeMatcher(private val event: TopicAction) : (Notice) -> Boolean {
    override fun invoke(it: Notice): Boolean = it.id == event.topic.id
}
