/*
 * Predicate for feed items: true only for CardPlaceholder instances; null and every other type
 * give false.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.widget.card.CardPlaceholder

object WidgetCardItemFilter : (Any?) -> Boolean {
    override fun invoke(obj: Any?): Boolean {
        return obj.isWidgetCardItem()
    }

    fun Any?.isWidgetCardItem(): Boolean {
        return this is CardPlaceholder
    }
}
