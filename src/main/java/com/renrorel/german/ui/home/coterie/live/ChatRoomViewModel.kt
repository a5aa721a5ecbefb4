/*
 * Keeps the state of one coterie live chat room for the UI. Four LiveMessageHub streams subscribed
 * in init are filtered by groupId and turned into LiveData, while outgoing text and member info
 * are built as TIM messages and sent to the group. messageList mixes chat messages with at most
 * one trailing UserInfo item for the latest member to enter: new messages go before it, and each
 * enter tip replaces it. groupId and coterieId are read when events arrive or sends happen, so
 * they must be set before the room is used.
 */
package com.renrorel.german.ui.home.coterie.live

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.german.ui.home.coterie.live.data.LiveAccessRepository
import com.renrorel.german.ui.home.coterie.live.data.TencentImUvwExtendedFieldInfoUserInfo
import com.renrorel.german.ui.login.UserInfo
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem

class ChatRoomViewModel : RxViewModel() {

    private val repository = LiveAccessRepository()

    // 小队直播间内的消息列表
    val messageList = MutableLiveData<List<Any>>()

    // 进入小队直播间的成员
    val enterUsers = MutableLiveData<List<UserInfo>>()

    // 离开小队直播间的成员
    val quitUserIds = MutableLiveData<List<String>>()

    // 同步的直播信息
    val accessLives = MutableLiveData<List<AccessLiveResponse>>()

    // 无新消息、有新消息
    val hasNewMessage = MutableLiveData<Boolean>()

    // 评论
    val commentText = MutableLiveData<String>()

    var liveRoomId = ""
    /**
     * Every stream in init keeps only events whose peer or first value equals this id, and
     * sendMessage sends to this group.
     */
    var groupId = ""

    /**
     * Key for the SingleCoterieCache lookup in sendSelfInfo and addUserExtElement, and the coterie
     * passed to forbidUser.
     */
    var coterieId = ""

    var sending = false
    fun isSending() = sending

    init {
        LiveMessageHub.getBaseMessages()
            .subscribe({ messages ->
                val myMessages = messages.filter { it.peer == groupId }
                // A batch with nothing for this group changes nothing, so hasNewMessage keeps its
                // last value.
                if (myMessages.isNotEmpty()) {
                    val messagesInRoom =
                        messageList.value
                    // The stored list is cast and changed in place, so messageList must hold a
                    // MutableList; every value posted here is one.
                    if (messagesInRoom != null) {
                        (messagesInRoom as MutableList)
                        // 新消息插在列表末尾的成员项之前
                        val insertAt = if (messagesInRoom.lastOrNull() is UserInfo) messagesInRoom.count() - 1 else messagesInRoom.count()
                        // For example, [m1, m2, user] plus two new messages gives insertAt 2 and
                        // [m1, m2, n1, n2, user]; without a trailing user the messages are
                        // appended.
                        messagesInRoom.addAll(insertAt, myMessages)
                        messageList.postValue(messagesInRoom)
                    } else {
                        messageList.postValue(mutableListOf<Any>().apply {
                            addAll(myMessages)
                        })
                    }

                    // The flag is true when at least one message in the batch came from someone
                    // else, and false when all of them are this user's own.
                    val notSelfMessages = myMessages.filter { v -> !v.isSelf }
                    val latestMessage = notSelfMessages.firstOrNull()
                    if (latestMessage != null) {
                        hasNewMessage.postValue(true)
                    } else {
                        hasNewMessage.postValue(false)
                    }
                }
            }, ReceivedMessagesErrorHandler::handleError)
            .bindToViewModel(this)


        // Enter tips: enterUsers receives every entering user for this group in the batch, but
        // messageList keeps only the last one.
        LiveMessageHub.subscribeTypedGroupTips(TencentImCustomType.userInfoType())
            .subscribe({ groupTips ->
                val userInfoList = mutableListOf<UserInfo>()
                groupTips.filter { it.first == groupId }.forEach {
                    userInfoList.add(it.second)
                }
                if (userInfoList.isNotEmpty()) {
                    enterUsers.postValue(userInfoList)
                    val users = messageList.value
                    if (users != null) {
                        (users as MutableList)
                        // 用最新进入的成员替换列表末尾的成员项
                        if (users.lastOrNull() is UserInfo) users.removeAt(users.size - 1)
                        // For example, tips for A then B turn [m1, oldUser] into [m1, B].
                        userInfoList.takeLast(1).forEach { info ->
                            users.add(info)
                        }
                        messageList.postValue(users)
                    } else {
                        messageList.postValue(mutableListOf<Any>().apply {
                            userInfoList.takeLast(1).forEach { d ->
                                this.add(d)
                            }
                        })
                    }
                }

            }, GroupTipsEnterErrorHandler::handleError)
            .bindToViewModel(this)


        // Access-live tips for this group are posted as one batch; a batch with none for this
        // group is dropped.
        LiveMessageHub.subscribeTypedGroupTips(TencentImCustomType.accessLiveType())
            .subscribe(
                { groupTips ->
                    val lives = mutableListOf<AccessLiveResponse>()
                    groupTips.filter { it.first == groupId }.forEach {
                        lives.add(it.second)
                    }
                    if (lives.isNotEmpty()) {
                        accessLives.postValue(lives)
                    }
                }, GroupTipsAccessErrorHandler::handleError
            )
            .bindToViewModel(this)

        // Each event pairs a group id with a list of user ids, and only this group's list is
        // forwarded unchanged.
        LiveMessageHub.subscribeRemovedUsers()
            .subscribe(
                {
                    if(it.first == groupId) {
                        quitUserIds.postValue(it.second)
                    }
                },
                QuitUsersErrorHandler::handleError
            )
            .bindToViewModel(this)
    }

    fun saveCommentText(text: String) = setCommentText(text)

    /**
     * Uses setValue rather than postValue, so it must be called on the main thread.
     */
    fun setCommentText(text: String) {
        commentText.value = text
    }

    /**
     * The text element goes first, then the user extension element when the member is cached, and
     * the message is then sent to the group.
     */
    fun sendText(text: String) {
        val message = TIMMessage()
        val elem = TIMTextElem()
        elem.text = text
        message.addElement(elem)
        addUserExtElement(message)
        sendMessage(message)
    }

    /**
     * Sends the cached member as a custom element tagged userInfoType, the type init listens to
     * for enter tips. Nothing is sent if the coterie or its member is not cached.
     */
    fun sendSelfInfo() {
        SingleCoterieCache.instance.getCoterie(coterieId)?.apply coterie@{
            this.me?.apply {
                val message = TIMMessage()
                val elem = TIMCustomElem()

                val msg1 = JsonObject()
                val gson1 = Gson()
                // Sets is_vip on the member object returned by the cache before serializing it; a
                // missing vip counts as false.
                this.is_vip = this@coterie.vip?.isVip ?: false
                msg1.addProperty("type", TencentImCustomType.userInfoType().key)
                // The member is serialized to JSON text and stored as a string property, so the
                // payload holds escaped JSON inside the outer object.
                msg1.addProperty(
                    "value",
                    gson1.toJson(this)
                )
                // Kotlin's toByteArray encodes as UTF-8.
                elem.data = msg1.toString().toByteArray()
                message.addElement(elem)
                sendMessage(message)
            }
        }

    }

    /**
     * Adds a userExtType element carrying role, VIP flag, nickname, id and level. If the coterie
     * or member is not cached, the message keeps only its other elements.
     */
    private fun addUserExtElement(message: TIMMessage) {
        SingleCoterieCache.instance.getCoterie(coterieId)?.apply coterie@{
            this.me?.apply {
                val elem = TIMCustomElem()

                val msg1 = JsonObject()
                val gson1 = Gson()
                msg1.addProperty("type", TencentImCustomType.userExtType().key)
                val uwv = TencentImUvwExtendedFieldInfoUserInfo(
                    role = this.role,
                    isVip = this@coterie.vip?.isVip ?: false,
                    nickname = this.nickname,
                    memberId = this.id,
                    level = this.level
                )

                msg1.addProperty(
                    "value",
                    gson1.toJson(uwv)
                )
                elem.data = msg1.toString().toByteArray()
                message.addElement(elem)
            }
        }
    }

    /**
     * The send is asynchronous with a SendMessageCallback. The message is then pushed onto
     * LiveMessageHub.receivedMessages at once, before the SDK reports success or failure.
     */
    fun sendMessage(message: TIMMessage) {
        TIMManager.getInstance().getConversation(TIMConversationType.Group, groupId)
            .sendMessage(message, SendMessageCallback(message))
        LiveMessageHub.receivedMessages.onNext(mutableListOf(message))
    }


    /**
     * Asks the repository to forbid or allow this user's words in the given live; both handlers
     * ignore the outcome.
     */
    fun forbidUser(liveId: String, userId: String, forbidden: Boolean) {
        repository.forbiddenWords(coterieId, liveId, userId, forbidden)
            .subscribe(ForbidWordsSuccessHandler::handleSuccess, ForbidWordsErrorHandler::handleError)
            .bindToViewModel(this)
    }
}
