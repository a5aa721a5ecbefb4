/*
 * Predicate over labels that accepts only those whose pinned flag is true.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.model.Label

internal object PinnedLabelPredicate : (Label) -> Boolean {
    override fun invoke(label: Label): Boolean {
        return label.pinned
    }
}
