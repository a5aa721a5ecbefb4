/*
 * Predicate that holds a target ViewConversation and reports whether a given conversation has the
 * same id, comparing target.id with item.id using ==.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.im.presentation.model.ViewConversation

internal class ConversationIdMatcher(
    private val target: ViewConversation
) : (ViewConversation) -> Boolean {

    override fun invoke(item: ViewConversation): Boolean = matchesConversation(item)

    private fun matchesConversation(item: ViewConversation): Boolean {
        return target.id == item.id
    }
}
