/*
 * Function-typed predicate over a non-null Topic, true when its remarks are non-empty.
 */
package com.renrorel.german.extension

import com.renrorel.german.model.Topic

internal object TopicRemarksFilter6 : (Topic) -> Boolean {
    fun accepts(it: Topic): Boolean {
        return it.remarks.isNotEmpty()
    }

    override fun invoke(it: Topic): Boolean = accepts(it)
}
