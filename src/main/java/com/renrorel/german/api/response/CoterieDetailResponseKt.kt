/*
 * Whole-label helpers: getWholeLabel finds the first whole-type label; isWholeLabel checks
 * type_name when id is empty, else compares id with that label's id.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType

fun Label.isWholeLabel(pinnedLabels: List<Label>?): Boolean {
    return if (id.isNullOrEmpty()) {
        type_name == LabelType.whole.name
    } else {
        id == (pinnedLabels?.getWholeLabel()?.id ?: false)
    }
}

fun List<Label>.getWholeLabel(): Label? {
    return find { it.type_name == LabelType.whole.name }
}
