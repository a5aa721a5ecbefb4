/*
 * Single-method callback that hands an implementer a TeamMemberInfo, which may be null.
 */
package com.renrorel.german.im.presentation.business

import com.renrorel.german.im.presentation.model.TeamMemberInfo

interface ConversationChangeListener {
    fun onConversationChanged(info: TeamMemberInfo?)
}
