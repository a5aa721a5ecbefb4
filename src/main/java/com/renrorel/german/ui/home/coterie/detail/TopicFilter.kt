/*
 * A predicate for lists of mixed items that is true only for Topic instances; invoke and isTopic
 * answer alike.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.model.Topic

object TopicFilter : (Any) -> Boolean {
    override fun invoke(item: Any): Boolean {
        return isTopic(item)
    }

    fun isTopic(item: Any): Boolean {
        return item is Topic
    }
}
