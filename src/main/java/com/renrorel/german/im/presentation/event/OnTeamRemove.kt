/*
 * Converts a removed team into a ViewConversation filled by initByTeam. It then reports it as a
 * DismissGroup event to the chat list repository and on teamRemovedSubject.
 */
package com.renrorel.german.im.presentation.event

import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.initByTeam
import com.renrorel.german.ui.im.viewmodel.repository.ChatEventBus
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.team.model.Team

class OnTeamRemove : Observer<Team> {
    override fun onEvent(team: Team) {
        //退出群
        val conversation = ViewConversation()
        conversation.initByTeam(team)
        // The same conversation instance goes to both receivers, so a change made by one is
        // visible to the other.
        ChatListRepository.postEvent(ChatListEvent.DismissGroup, conversation)
        ChatEventBus.teamRemovedSubject.onNext(conversation)
    }
}
