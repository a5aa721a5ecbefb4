/*
 * Wraps the IM SDK's team and message services for the chat screens. The Block queries answer at
 * once; the others hand their result to a listener callback. Changes that affect the chat list
 * also post a ChatListRepository event. Clearing or deleting a chat also pushes the team id to
 * ImChatObserver, so an open chat can react. The IMPreferencesStore flags these calls set are what
 * the history and chat-list code read later.
 */
package com.renrorel.german.im.presentation.business

import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum
import com.netease.nimlib.sdk.team.model.Team
import com.netease.nimlib.sdk.team.model.TeamMember
import com.renrorel.german.im.presentation.dispatch.SetConversationNotifyParams
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.ViewCustomMessage
import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.initByTeam
import com.renrorel.german.store.IMPreferencesStore
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.renrorel.german.ui.im.viewmodel.repository.ImChatObserver

/**
 * Every chat is an IM team (a group chat, or a two-member team for a private chat). This reads and
 * changes the teams and their members through the IM SDK: members (the signed-in account's own
 * too), muting a team's notifications or a member, clearing or deleting a chat. Listeners hear the
 * result on the main thread; TeamNotifyListener's flag is the resulting mute state.
 */
object TeamSessionManager {

    /**
     * Both services are looked up on every access rather than once when the object loads, so
     * nothing here touches NIMClient until a method runs.
     */
    private val teamService: TeamService get() = NIMClient.getService(TeamService::class.java)
    private val msgService: MsgService get() = NIMClient.getService(MsgService::class.java)

    /**
     * Read from SessionStore at each use, so the self-member calls follow whichever account is
     * signed in at that moment.
     */
    private val selfAccount: String get() = SessionStore.imAccount

    /**
     * A synchronous SDK query; when the SDK returns no member, this returns null too.
     */
    fun getTeamMember(teamId: String, account: String): TeamMemberInfo? =
        teamService.queryTeamMemberBlock(teamId, account)?.let { TeamMemberInfo(it) }

    fun getSelfMember(teamId: String): TeamMemberInfo? = getTeamMember(teamId, selfAccount)

    fun fetchMemberAsync(teamId: String, account: String, listener: ConversationChangeListener) {
        // The listener is called whatever the result code: a failed or empty query reaches it as
        // null, never as an exception.
        teamService.queryTeamMember(teamId, account).setCallback(object : RequestCallbackWrapper<TeamMember>() {
            override fun onResult(code: Int, result: TeamMember?, exception: Throwable?) {
                listener.onConversationChanged(result?.let { TeamMemberInfo(it) })
            }
        })
    }

    fun fetchSelfMemberAsync(teamId: String, listener: ConversationChangeListener) {
        fetchMemberAsync(teamId, selfAccount, listener)
    }

    /**
     * The member's mute state.
     */
    fun fetchTeamMember(teamId: String, account: String, listener: TeamNotifyListener) {
        teamService.queryTeamMember(teamId, account).setCallback(object : RequestCallbackWrapper<TeamMember>() {
            override fun onResult(code: Int, result: TeamMember?, exception: Throwable?) {
                // Unlike fetchMemberAsync, a failed query calls nothing, so the listener keeps
                // whatever state it showed.
                if (result != null) listener.onTeamNotify(result.isMute)
            }
        })
    }

    /**
     * Whether the team's notifications are muted for the signed-in account.
     */
    fun fetchTeam(teamId: String, listener: TeamNotifyListener) {
        teamService.queryTeam(teamId).setCallback(object : RequestCallbackWrapper<Team>() {
            override fun onResult(code: Int, result: Team?, exception: Throwable?) {
                // Only the Mute notify type counts as muted; every other type reports false.
                if (result != null) listener.onTeamNotify(result.messageNotifyType == TeamMessageNotifyTypeEnum.Mute)
            }
        })
    }

    /**
     * The team as a conversation, or null when it cannot be read (e.g. the account is not in it).
     */
    fun fetchTeamInfo(teamId: String, listener: RecentConversationListener) {
        teamService.queryTeam(teamId).setCallback(object : RequestCallbackWrapper<Team>() {
            override fun onResult(code: Int, result: Team?, exception: Throwable?) {
                // A failed query passes null to the listener; otherwise it passes a fresh
                // ViewConversation filled by initByTeam.
                listener.onRecentConversation(result?.let { team -> ViewConversation().apply { initByTeam(team) } })
            }
        })
    }

    /**
     * The chat list's conversation for the team, else one read from the team.
     */
    fun getConversation(teamId: String): ViewConversation? =
        ChatListRepository.coterieCacheLiveData.value?.values
            ?.flatMap { it.conversations }
            ?.find { it.id == teamId }
            ?: teamService.queryTeamBlock(teamId)?.let { team -> ViewConversation().apply { initByTeam(team) } }

    /**
     * Mutes (or unmutes) the team's notifications for the signed-in account.
     */
    fun setTeamMute(teamId: String, mute: Boolean, listener: TeamNotifyListener) {
        val type = if (mute) TeamMessageNotifyTypeEnum.Mute else TeamMessageNotifyTypeEnum.All
        teamService.muteTeam(teamId, type).setCallback(object : RequestCallbackWrapper<Void>() {
            override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                // 200 is the only code treated as success; unmuting asks for All, so every message
                // notifies again.
                val success = code == 200
                if (success) {
                    // The chat list is told only after the server accepted the change; its flag
                    // means notifications on, hence the negation.
                    ChatListRepository.postEvent(ChatListEvent.SetConversationNotify, SetConversationNotifyParams(teamId, !mute))
                }
                // The listener always hears back. With mute = true, success reports true and any
                // failure false, so a switch bound to it returns to where it was.
                listener.onTeamNotify(if (success) mute else !mute)
            }
        })
    }

    /**
     * Mutes (or unmutes) a member of the team (in a private chat: blocks the other person).
     */
    fun setMemberMute(teamId: String, account: String, mute: Boolean, listener: TeamNotifyListener) {
        teamService.muteTeamMember(teamId, account, mute).setCallback(object : RequestCallbackWrapper<Void>() {
            override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                // Reports like setTeamMute: the requested state on 200, its opposite otherwise.
                // Nothing is posted to the chat list here.
                listener.onTeamNotify(if (code == 200) mute else !mute)
            }
        })
    }

    /**
     * Empties the chat's history (the chat stays in the list).
     */
    fun clearHistory(teamId: String) {
        // The SDK's local messages are cleared first, then the flag is set; isLocalHistoryEnd
        // reads that flag, so older history is not loaded back.
        msgService.clearChattingHistory(teamId, SessionTypeEnum.Team)
        IMPreferencesStore.markHistoryCleared(teamId)
        // The list gets the team id through ClearChatHistory, and an open chat gets it through
        // ImChatObserver.
        ChatListRepository.postEvent(ChatListEvent.ClearChatHistory, teamId)
        ImChatObserver.clearHistory.onNext(teamId)
    }

    /**
     * Deletes the chat: its history, and its place in the chat list.
     */
    fun clearSession(teamId: String) {
        msgService.clearChattingHistory(teamId, SessionTypeEnum.Team)
        // The deleted flag hides the chat until markSessionActive clears it, which happens when a
        // new message arrives.
        IMPreferencesStore.markChatDeleted(teamId)
        // DismissGroup carries the whole conversation, so it is posted only when getConversation
        // finds one, either in the chat list or through the team query.
        getConversation(teamId)?.let { ChatListRepository.postEvent(ChatListEvent.DismissGroup, it) }
        ImChatObserver.deleteConversation.onNext(teamId)
    }

    /**
     * Stores a custom message (a recall notice: the message's new attachment) in the message's chat,
     * at its time, and gives it as a view message; type is the chat's kind and isSelf whether the
     * signed-in account made it, neither changes the stored message. Null when there is no message.
     */
    fun insertCustomMessage(message: IMMessage?, type: String?, isSelf: Boolean): ViewCustomMessage? {
        message ?: return null
        // Built for the original's session as a team chat, with empty text and the original's
        // attachment as its content.
        val notice = MessageBuilder.createCustomMessage(message.sessionId, SessionTypeEnum.Team, "", message.attachment)
        // Saved with the original message's time, so in the history it sorts where that message
        // stood.
        msgService.saveMessageToLocalEx(notice, false, message.time)
        // isSelf is set only on the wrapper, and a null type becomes an empty string.
        return ViewCustomMessage(NimMessage(notice).also { it.isSelf = isSelf }, type ?: "")
    }
}
