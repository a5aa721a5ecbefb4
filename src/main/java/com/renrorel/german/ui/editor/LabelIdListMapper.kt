/*
 * Rx mapping function that turns a list of Label objects into the list of their id strings, for
 * use in a map step.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.model.Label
import io.reactivex.functions.Function

object LabelIdListMapper : Function<List<Label>, List<String>> {
    override fun apply(t: List<Label>): List<String> {
        return toLabelIds(t)
    }

    /**
     * Keeps input order and duplicates, and an empty input yields a new empty list.
     */
    fun toLabelIds(labels: List<Label>): List<String> {
        val labelIds = mutableListOf<String>()
        labels.forEach { labelIds.add(it.id) }
        return labelIds
    }
}
