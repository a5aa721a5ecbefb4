/*
 * Single-method callback that hands an implementer a ViewConversation, which may be null.
 */
package com.renrorel.german.im.presentation.business

import com.renrorel.german.im.presentation.model.ViewConversation

interface RecentConversationListener {
    fun onRecentConversation(conversation: ViewConversation?)
}
