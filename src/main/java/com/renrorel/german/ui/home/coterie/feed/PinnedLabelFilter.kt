/*
 * Predicate that keeps only labels whose pinned flag is true.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.model.Label

/**
 * 置顶Label过滤器
 */
internal object PinnedLabelFilter : (Label) -> Boolean {
    override fun invoke(it: Label): Boolean = it.pinned
}
