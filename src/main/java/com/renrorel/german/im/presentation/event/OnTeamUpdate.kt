/*
 * Handles a batch of team updates by turning each team into a ViewConversation with initByTeam and
 * storing the team's createTime as that conversation's last-message timestamp. It then publishes
 * the finished list twice, first as an UpdateConversationList event on ChatListRepository and then
 * through ChatEventBus.
 */
package com.renrorel.german.im.presentation.event

import com.google.gson.Gson
import com.renrorel.german.im.presentation.dispatch.UpdateConversationListParams
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.initByTeam
import com.renrorel.german.store.IMPreferencesStore
import com.renrorel.german.ui.im.viewmodel.repository.ChatEventBus
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.team.model.Team

class OnTeamUpdate : Observer<List<Team>> {
    private val gson = Gson()

    override fun onEvent(teams: List<Team>) {
        val l = ArrayList<ViewConversation>()
        teams.forEach {
            val conversation = ViewConversation()
            conversation.initByTeam(it)
            IMPreferencesStore.setLastMessageTimestamp(conversation.id, it.createTime)
            l.add(conversation)
        }
        val params = UpdateConversationListParams(l)
        ChatListRepository.postEvent(ChatListEvent.UpdateConversationList, params)
        // Both receivers get the same list object, and an empty teams list still produces an
        // update with an empty list.
        ChatEventBus.updateConversationList(l)
    }
}
