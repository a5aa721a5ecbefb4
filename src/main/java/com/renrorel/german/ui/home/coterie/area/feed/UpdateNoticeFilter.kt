/*
 * A predicate that accepts a notice only when its id equals the id of the TopicAction's topic.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.model.Notice
import com.renrorel.german.ui.home.coterie.TopicAction

/**
 * Because it is a (Notice) -> Boolean, it can be passed wherever a filter lambda is expected.
 */
class UpdateNoticeFilter(private val event: TopicAction) : (Notice) -> Boolean {
    override fun invoke(notice: Notice): Boolean {
        return isCurrentNotice(notice)
    }

    private fun isCurrentNotice(notice: Notice): Boolean {
        return notice.id == event.topic.id
    }
}
