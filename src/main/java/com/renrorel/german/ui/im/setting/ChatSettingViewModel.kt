/*
 * Holds the state of the chat settings and chat list screens, and forwards user actions to
 * ChatRepository and, for uploads, to OssFileRepository. Most LiveData fields are taken from the
 * repository once, when the ViewModel is built, and the screens observe them. The request methods
 * hand each repository call to autoDispose, imported as bindToViewModel, with this ViewModel as
 * the owner. Fields such as conditions, members, pageNum and the search texts are plain mutable
 * state that the screens read and write directly, and reset restores only part of it.
 */
package com.renrorel.german.ui.im.setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.OssFileRepository
import com.renrorel.german.ui.im.event.ChatID
import com.renrorel.german.ui.im.event.ChatInfo
import com.renrorel.german.ui.im.event.ChatInfoVos
import com.renrorel.german.ui.im.event.Condition
import com.renrorel.german.ui.im.event.JoinChat
import com.renrorel.german.ui.im.event.SaveChat
import com.renrorel.german.ui.im.event.TransferChat
import com.renrorel.german.ui.im.event.UpdateChatMemberInfo
import com.renrorel.german.ui.im.viewmodel.repository.ChatRepository
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.card.ConditionItem

import io.reactivex.disposables.Disposable
import io.reactivex.Observable

class ChatSettingViewModel : RxViewModel() {

    private val chatRepository = ChatRepository()  //Model

    private val fileRepository = OssFileRepository()

    val name = MutableLiveData<String>()
    val description = MutableLiveData<String>()
    val avatar = MutableLiveData<String>()
    val statusCode = MutableLiveData<Int>()
    val success = MutableLiveData<Boolean>()

    var enabled = true

    val chatIdLive: LiveData<ChatID> = chatRepository.chatIdLive()

    val createdChatTid = chatRepository.createdChatTid()

    var hasMore = true
    var inviteEnabled = true

    /**
     * A shared working list of conditions: logConditions prints it, reset empties it, and
     * getRepoConditions supplies fresh copies that callers can place in it.
     */
    val conditions = mutableListOf<Condition>()

    val multiConditionEnabled = MutableLiveData<Boolean>()

    /**
     * This is declared var, so assigning a new MutableLiveData would leave any existing observers
     * attached to the old instance; set its value instead.
     */
    var selectedCondition = MutableLiveData<Condition?>()  //记录选中的条件

    fun pollCompletionStatus(chatID: ChatID) {
        chatRepository.getCompletionStatus(chatID).bindToViewModel(
            this
        )
    }

    //编辑群组
    fun saveChat(saveChat: SaveChat) {
        chatRepository.saveChat(saveChat).bindToViewModel(
            this
        )
    }

    /**
     * Unlike the other repository calls, this Observable goes back to the caller without
     * autoDispose, so the caller must subscribe to it and dispose of it.
     */
    fun uploadFile(identifier: String, filePath: String): Observable<String> {
        return fileRepository.uploadFilePath(identifier, filePath)
    }

    /**
     * Restores the editing fields to a neutral state, with statusCode 200 and success true. It
     * leaves pageNum, members, selectedCondition, the search texts and the condition references
     * unchanged, so callers that need those cleared must clear them separately.
     */
    fun reset() {
        this.name.value = null
        this.description.value = null
        this.avatar.value = null
        this.statusCode.value = 200
        this.success.value = true
        this.hasMore = true
        this.conditions.clear()
    }

    //打印当前的 condition
    fun logConditions(witch: String) {
        // Only the two exact keys print a header line. Any other value skips the header but still
        // logs every condition below.
        when (witch) {
            "add_condition" -> {
                "添加规则 页面 此时的所有condition".logErrorDefaultTag()
            }
            "join_condition" -> {
                "加入条件 页面 此时的所有condition".logErrorDefaultTag()
            }
        }

        for (c in conditions) {
            c.toString().logErrorDefaultTag()
        }

    }

    //返回 repo 中 conditions 的可变副本，没有时返回空列表
    fun getRepoConditions(): MutableList<Condition> {

        // If conditions() or its conditions field is null, this returns a new empty list.
        // Otherwise toMutableList makes a copy, so changes to the result do not touch the
        // repository's list.
        return chatRepository.conditions()?.conditions?.toMutableList() ?: mutableListOf()
    }

    val cardLive = MutableLiveData<ConditionItem?>()

    //记录访问的是第几页
    var pageNum = 1

    val members = mutableListOf<UserInfo>()
    val totalCount = MutableLiveData<Int>()

    var refreshing = true

    val openChats: LiveData<ChatInfoVos> = chatRepository.openChats()

    val myChats: LiveData<ChatInfoVos> = chatRepository.myChats()

    val joinedState = chatRepository.joinedState()

    val joinChat = chatRepository.joinChatLive()

    val joinSuccess = chatRepository.joinSuccess()

    val chatInfo = chatRepository.chatInfo()

    private val badgeCount = chatRepository.badgeCount()

    var searchText = ""

    var filterText = ""


    /**
     * Returns the repository's current request Disposable, or null when it has none.
     */
    fun getChatRequest(): Disposable? = chatRepository.chatRequest()

    /**
     * Each of these one-line request methods returns whatever autoDispose returns for the
     * repository call.
     */
    fun loadOpenChatList(identifier: String) = chatRepository.getOpenChatList(identifier).bindToViewModel(
        this
    )

    fun loadMyChatList(identifier: String) = chatRepository.getMyChatList(identifier).bindToViewModel(
        this
    )

    fun joinChat(joinChat: JoinChat) = chatRepository.joinChat(joinChat).bindToViewModel(
        this
    )

    fun fetchJoinChatInfo(joinChat: JoinChat) = chatRepository.oneChatInfo(joinChat).bindToViewModel(
        this
    )

    fun inviteMember(joinChat: JoinChat) = chatRepository.inviteMember(joinChat).bindToViewModel(
        this
    )

    fun loadChatInfo(identifier: String, id: String) = chatRepository.getChatInfo(identifier, id).bindToViewModel(
        this
    )

    fun transferChat(transferChat: TransferChat) = chatRepository.transferChat(transferChat).bindToViewModel(
        this
    )

    fun dissolveChat(transferChat: TransferChat) = chatRepository.dissolveChat(transferChat).bindToViewModel(
        this
    )

    fun exitChat(transferChat: TransferChat) = chatRepository.exitChat(transferChat).bindToViewModel(
        this
    )

    fun editMember(updateChatMemberInfo: UpdateChatMemberInfo) = chatRepository.editMember(updateChatMemberInfo).bindToViewModel(
        this
    )

    val chatInfoLive: LiveData<ChatInfo> = chatRepository.chatInfoLive()

    private val canExit: LiveData<Boolean> = chatRepository.canExit()

    val dissolvable: LiveData<Boolean> = chatRepository.dissolvable()

    val editable: LiveData<Boolean> = chatRepository.editable()
    val muted = MutableLiveData<Boolean>()
    val banned = MutableLiveData<Boolean>()

    val inviteCode = MutableLiveData<String>()

    var currentId: String? = null

    var joinCondition: Condition? = null

    var addCondition: Condition? = null

    var selectedIndex: Int = 0

    var keyword: String? = null

    /**
     * Sends a request only for a GROUP team or a chat_type of "public". It also returns without
     * sending one when SingleCoterieCache has no coterie, or no own member id, for
     * conv.identifier, because of the elvis return.
     */
    fun loadGroupChat(conv: ViewConversation) {
        val conversationId = if (conv.type == NimTeamExt.TeamType.GROUP.get() || conv.chat_type == "public") {
            conv.id
        } else {
            return
        }
        (chatRepository.groupChat(
                conv.identifier,
                conversationId,
                SingleCoterieCache.instance.getCoterie(conv.identifier)?.me?.id ?: return
            )).bindToViewModel(
            this
        )
    }

    /**
     * Ignores modelClass and always builds a ChatSettingViewModel. Because the cast is unchecked,
     * asking for any other type fails with a ClassCastException where the result is used, not
     * here.
     */
    class ViewModelFactory : ViewModelProvider.NewInstanceFactory() {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ChatSettingViewModel() as T
        }
    }

}
