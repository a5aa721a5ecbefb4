/*
 * Predicate over ViewConversation that returns true when a candidate's id equals, by Kotlin ==,
 * the id of the target captured at construction.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.im.presentation.model.ViewConversation

internal class ConversationIdFilter(target: ViewConversation) : (ViewConversation) -> Boolean {

    private val target: ViewConversation = target

    override fun invoke(matchTarget: ViewConversation): Boolean = matchesConversationId(matchTarget)

    private fun matchesConversationId(matchTarget: ViewConversation): Boolean {
        return matchTarget.id == target.id
    }
}
