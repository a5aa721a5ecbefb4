/*
 * Rx function mapping labels to their ids, the same mapping as LabelIdListMapper.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.model.Label
import io.reactivex.functions.Function

object LabelIdsMapper : Function<List<Label>, List<String>> {
    override fun apply(t: List<Label>): List<String> = toLabelIds(t)

    /**
     * Builds a fresh mutable list in input order, so labels with ids a and b give [a, b].
     */
    fun toLabelIds(labels: List<Label>): List<String> {
        val labelIds = mutableListOf<String>()
        labels.forEach { labelIds.add(it.id) }
        return labelIds
    }
}
