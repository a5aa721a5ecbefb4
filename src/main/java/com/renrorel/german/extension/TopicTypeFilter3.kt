/*
 * Function-typed predicate returning true only for Topic instances; null yields false.
 */
package com.renrorel.german.extension

import com.renrorel.german.model.Topic

object TopicTypeFilter3 : (Any?) -> Boolean {
    fun accepts(t: Any?): Boolean {
        return t is Topic;
    }

    override fun invoke(t: Any?): Boolean = accepts(t)
}
