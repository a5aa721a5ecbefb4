/*
 * Usable wherever an (Any) -> Boolean is expected, this object accepts only Topic instances.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.model.Topic

object TopicFilter3 : (Any) -> Boolean {
    override fun invoke(item: Any): Boolean {
        return isTopic(item)
    }

    fun isTopic(item: Any): Boolean {
        return item is Topic
    }
}
