/*
 * Predicate that matches a ViewConversation to a message's session: it returns true when the
 * conversation id equals the sessionId of the NimMessage captured at construction.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.ViewConversation

internal class SessionIdMatcher(item: NimMessage) : (ViewConversation) -> Boolean {

    private val item: NimMessage = item

    override fun invoke(other: ViewConversation): Boolean = matchesSession(other)

    private fun matchesSession(other: ViewConversation): Boolean {
        return other.id == item.sessionId
    }
}
