/*
 * Function-typed predicate that returns true only for Topic instances; null yields false.
 */
package com.renrorel.german.extension

import com.renrorel.german.model.Topic

object TopicTypeFilter1 : (Any?) -> Boolean {
    fun accepts(it: Any?): Boolean {
        return it is Topic;
    }

    override fun invoke(it: Any?): Boolean = accepts(it)
}
