/*
 * Wraps the IM network calls for group chats: each request goes through RxTransformers, and its
 * outcome is posted to a MutableLiveData field, or to a plain property for group chat conditions,
 * where observers read it. Every request method subscribes at once and returns the Disposable, so
 * the caller owns cancellation. Creating a chat takes two steps: saveChat posts a ChatID, then
 * getCompletionStatus polls with that ID until a tid is posted to createdChatTidLiveData. The
 * short accessor functions at the end return the same fields and call the same request methods
 * under other names.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.renrorel.german.R
import com.renrorel.german.api.request.Identifier
import com.renrorel.german.extension.string
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.req.IMApi as ImRepository
import com.renrorel.german.ui.im.event.ApplyGroupChatVerifyRequest
import com.renrorel.german.ui.im.event.ChatID
import com.renrorel.german.ui.im.event.ChatInfo
import com.renrorel.german.ui.im.event.ChatInfoVos
import com.renrorel.german.ui.im.event.CompletionStatus
import com.renrorel.german.ui.im.event.Conditions
import com.renrorel.german.ui.im.event.JoinChat
import com.renrorel.german.ui.im.event.SaveChat
import com.renrorel.german.ui.im.event.TransferChat
import com.renrorel.german.ui.im.event.UpdateChatMemberInfo
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Results are published with postValue throughout, so callbacks may run on any thread without
 * touching LiveData directly.
 */
class ChatRepository {

    val chatInfoVosLiveData = MutableLiveData<ChatInfoVos>()

    val allChatInfoVosLiveData = MutableLiveData<ChatInfoVos>()

    /**
     * Both chat-list requests set this to false whether they succeed or fail; nothing in this
     * class sets it to true.
     */
    val isLoadingLiveData = MutableLiveData<Boolean>()

    val chatInfoLiveData = MutableLiveData<ChatInfo>()

    val isTransferSuccessLiveData = MutableLiveData<Boolean>()

    val isDissolveSuccessLiveData = MutableLiveData<Boolean>()

    val isExitSuccessLiveData = MutableLiveData<Boolean>()

    /**
     * Receives null when saveChat fails, so observers must handle a null ChatID.
     */
    val chatIdLiveData = MutableLiveData<ChatID>()

    /**
     * Receives null when completion polling gives up.
     */
    val createdChatTidLiveData = MutableLiveData<String>()

    val joinChatLiveData = MutableLiveData<JoinChat>()

    val isJoinSuccessLiveData = MutableLiveData<Boolean>()

    /**
     * Filled by selectOneChat and kept separate from chatInfoLiveData, which fetchChatInfo fills.
     */
    val chatInfoLiveData2 = MutableLiveData<ChatInfo>()

    /**
     * Holds the number of members sent in the last completed invite, not a count read from the
     * server.
     */
    val memberCountLiveData = MutableLiveData<Int>()

    fun fetchOpenChat(identifier: String) =

        RxTransformers.handleResponse(ImRepository.imApi.selectOpenChat(Identifier(identifier)))
            .compose(RxTransformers.defaultTransformer(showLoading = true, isFinished = false))
            .subscribe({
                isLoadingLiveData.postValue(false)
                chatInfoVosLiveData.postValue(it)
            }, {
                isLoadingLiveData.postValue(false)
                // Only server errors carry a message to show; other failures, such as network
                // errors, end with nothing shown apart from the cleared loading flag.
                if (it is ServerThrowable) {
                    ToastUtils.show(it.response.error.message)
                }
            })



    fun fetchMyChat(identifier: String) =
        RxTransformers.handleResponse(ImRepository.imApi.selectMyChat(Identifier(identifier)))
            .compose(RxTransformers.defaultTransformer(showLoading = true, isFinished = false))
            .subscribe({
                isLoadingLiveData.postValue(false)
                allChatInfoVosLiveData.postValue(it)
            }, {
                isLoadingLiveData.postValue(false)
                if (it is ServerThrowable) {
                    ToastUtils.show(it.response.error.message)
                }
            })

    /**
     * The tid is set on the Identifier before it is sent; errors are swallowed, so
     * chatInfoLiveData keeps its previous value.
     */
    fun fetchChatInfo(identifier: String, tid: String) = RxTransformers.handleResponse(ImRepository.imApi.getChatInfo(Identifier(identifier).also { it.tid = tid }))
        .compose(RxTransformers.defaultTransformer())
        .subscribe(
            {
                chatInfoLiveData.postValue(it)
            },
            {
            }
        )

    /**
     * A delivered result and completion each post true, so one successful call can post true
     * twice; any error posts false.
     */
    fun transferChat(transferChat: TransferChat) = RxTransformers.handleResponse(ImRepository.imApi.transferChat(transferChat))
        .compose(RxTransformers.defaultTransformer())
        .subscribe({
            isTransferSuccessLiveData.postValue(true)
        }, {
            isTransferSuccessLiveData.postValue(false)
        }, {
            isTransferSuccessLiveData.postValue(true)
        })

    /**
     * Signals the same way as transferChat, on isDissolveSuccessLiveData.
     */
    fun dissolveChat(transferChat: TransferChat) = RxTransformers.handleResponse(ImRepository.imApi.dissolveChat(transferChat))
        .compose(RxTransformers.defaultTransformer())
        .subscribe({
            isDissolveSuccessLiveData.postValue(true)
        }, {
            isDissolveSuccessLiveData.postValue(false)
        }, {
            isDissolveSuccessLiveData.postValue(true)
        })


    /**
     * Signals the same way as transferChat, on isExitSuccessLiveData.
     */
    fun exitChat(transferChat: TransferChat) = RxTransformers.handleResponse(ImRepository.imApi.exitChat(transferChat))
        .compose(RxTransformers.defaultTransformer())
        .subscribe({
            isExitSuccessLiveData.postValue(true)
        }, {
            isExitSuccessLiveData.postValue(false)
        }, {
            isExitSuccessLiveData.postValue(true)
        })

    fun saveChat(saveChat: SaveChat) =
        RxTransformers.handleResponse(ImRepository.imApi.saveChat(saveChat))
            .compose(RxTransformers.defaultTransformer(showLoading = true, isFinished = false))
            .subscribe({
                chatIdLiveData.postValue(it)
            }, {
                if (it is ServerThrowable) {
                    ToastUtils.show(it.response.error.message)
                }
                // Null is posted on every failure, not just server errors, so an observer waiting
                // for a ChatID always hears back.
                chatIdLiveData.postValue(null)
            })

    /**
     * One counter is shared by every poll this instance runs, so overlapping polls count against
     * the same limit; the finished and give-up paths both reset it to 0.
     */
    var retryCount: Int = 0

    // Polls the completion status once a second until it is ready; gives up after more than 10 tries.
    fun getCompletionStatus(chatID: ChatID): Disposable {
        logDebug("saveChatSuccess and request conversation status $retryCount")
        // Starting from 0, the calls made at counts 0 through 10 each send a request, 11 in all;
        // the twelfth call sees 11, shows the toast and emits an error, which the handler below
        // turns into a null post. A failed request made at count 10 also leaves the counter at 11,
        // so polling gives up at once without the toast.
        val upStream = if (retryCount > 10) {
            ToastUtils.show(string(R.string.get_chat_status_fal))
            Observable.error<CompletionStatus>(Throwable(string(R.string.get_chat_status_fal)))
        } else RxTransformers.handleResponse(ImRepository.imApi.getCompletionStatus(chatID)).compose(RxTransformers.defaultTransformer())
        // The counter is raised before subscribing, so the error handler compares against the
        // count after this attempt.
        retryCount++
        return upStream.subscribe({
            // A status of 0 means the chat is not finished yet; any other value is treated as
            // done.
            if (it.completionStatus == 0) {
                // Each retry starts a new coroutine with its own subscription, and only the first
                // Disposable goes back to the caller, so disposing it does not stop retries
                // already scheduled.
                GlobalScope.launch(Dispatchers.IO) {
                    delay(1000)
                    getCompletionStatus(chatID)
                }
            } else {
                // The tid of the finished chat is posted to createdChatTidLiveData, and the counter is
                // reset so a later poll starts fresh.
                createdChatTidLiveData.postValue(it.tid)
                retryCount = 0
            }
        }, {
            // An error while retries remain schedules another attempt after a one-second delay;
            // only the give-up path posts null and resets the counter.
            if (retryCount > 10) {
                createdChatTidLiveData.postValue(null)
                retryCount = 0
            } else {
                GlobalScope.launch(Dispatchers.IO) {
                    delay(1000)
                    getCompletionStatus(chatID)
                }
            }
        })
    }

    /**
     * Stays null until fetchConditions succeeds; a failure keeps the previous value.
     */
    var conditions: Conditions? = null

    fun fetchConditions() = RxTransformers.handleResponse(ImRepository.imApi.getGroupChatConditions())
        .compose(RxTransformers.defaultTransformer())
        .subscribe({
            conditions = it
        }, {

        })

    /**
     * Success is signalled only on completion, which posts true and then echoes the request to
     * joinChatLiveData; an error posts false and logs its message.
     */
    fun applyGroupChat(joinChat: JoinChat) = RxTransformers.handleResponse(ImRepository.imApi.applyGroupChat(joinChat))
        .compose(RxTransformers.defaultTransformer())
        .subscribe({

        }, {
            isJoinSuccessLiveData.postValue(false)
            logDebug("joinChat", "error message=${it.message}")
        }, {
            isJoinSuccessLiveData.postValue(true)
            joinChatLiveData.postValue(joinChat)
        })

    fun selectOneChat(joinChat: JoinChat) = RxTransformers.handleResponse(ImRepository.imApi.selectOneChat(joinChat))
        .compose(RxTransformers.defaultTransformer())
        .subscribe({
            // Errors are swallowed, so chatInfoLiveData2 keeps its previous value.
            chatInfoLiveData2.postValue(it)
        }, {

        })

    /**
     * Results and errors are ignored; on completion the badge count becomes the size of
     * inviteMembers, or 0 when that list is null.
     */
    fun inviteMember(joinChat: JoinChat) = RxTransformers.handleResponse(ImRepository.imApi.inviteMember(joinChat))
        .compose(RxTransformers.defaultTransformer())
        .subscribe({

        }, {

        }, {
            memberCountLiveData.postValue(joinChat.inviteMembers?.size ?: 0)
        })

    /**
     * Every outcome is ignored; only the Disposable comes back to the caller.
     */
    fun editMemberInfo(updateChatMemberInfo: UpdateChatMemberInfo) = RxTransformers.handleResponse(ImRepository.imApi.editMemberInfo(updateChatMemberInfo))
        .compose(RxTransformers.defaultTransformer())
        .subscribe({

        }, {

        }, {
        })

    /**
     * Sends a JSON body with identifier, tid and memberId to statisticsChatView, building the
     * RequestBody by hand rather than passing a typed request object; every outcome is ignored.
     */
    fun c2cBlock(identifier: String, tid: String, memberId: String) = RxTransformers.handleResponse(ImRepository.imApi.statisticsChatView(
        MediaType.parse("application/json; charset=utf-8").let {
            JsonObject().apply {
                this.addProperty("identifier", identifier)
                this.addProperty("tid", tid)
                this.addProperty("memberId", memberId)
            }.let { jsonObject ->
                RequestBody.create(it, jsonObject.toString())
            }
        },
    )).compose(RxTransformers.defaultTransformer()).subscribe({

    }, {

    }, {

    })

    val applyVerifyLiveData = MutableLiveData<ApplyGroupChatVerifyRequest>()

    fun applyGroupChatVerify(identifier: String, chatAssistantId: String, applyStatus: Int) =
        ApplyGroupChatVerifyRequest(identifier, chatAssistantId, applyStatus).run {
            // Uses responseTransformer rather than handleResponse, and posts the request object
            // itself rather than a server result; a delivered item and completion both post it
            // unchanged.
            ImRepository.imApi.applyGroupChatVerify(this).compose(RxTransformers.responseTransformer()).compose(RxTransformers.defaultTransformer(showLoading = true, isFinished = false)).subscribe({
                applyVerifyLiveData.postValue(this)
            }, {
                // On failure apply_status is reset to 0 on that same object before it is posted,
                // so observers see the request as not applied.
                this.apply_status = 0
                applyVerifyLiveData.postValue(this)
                if (it is ServerThrowable) {
                    ToastUtils.show(it.response.error.message)
                }
            }, {
                applyVerifyLiveData.postValue(this)
            })
        }


    // The names ChatSettingViewModel reads these streams and makes these requests by.
    fun chatIdLive() = chatIdLiveData
    fun createdChatTid() = createdChatTidLiveData
    fun conditions() = conditions
    fun openChats() = chatInfoVosLiveData
    fun myChats() = allChatInfoVosLiveData
    fun joinedState() = isLoadingLiveData
    fun joinChatLive() = joinChatLiveData
    fun joinSuccess() = isJoinSuccessLiveData
    fun chatInfo() = chatInfoLiveData2
    fun badgeCount() = memberCountLiveData
    /**
     * Only starts the request; the result must be read later through conditions(), which may still
     * be null.
     */
    fun chatRequest() = fetchConditions()
    fun getOpenChatList(identifier: String) = fetchOpenChat(identifier)
    fun getMyChatList(identifier: String) = fetchMyChat(identifier)
    fun joinChat(joinChat: JoinChat) = applyGroupChat(joinChat)
    fun oneChatInfo(joinChat: JoinChat) = selectOneChat(joinChat)
    fun getChatInfo(identifier: String, id: String) = fetchChatInfo(identifier, id)
    fun editMember(updateChatMemberInfo: UpdateChatMemberInfo) = editMemberInfo(updateChatMemberInfo)
    fun chatInfoLive() = chatInfoLiveData
    /**
     * canExit, dissolvable and editable return the transfer, dissolve and exit result streams, in
     * that order.
     */
    fun canExit() = isTransferSuccessLiveData
    fun dissolvable() = isDissolveSuccessLiveData
    fun editable() = isExitSuccessLiveData
    fun groupChat(identifier: String, tid: String, memberId: String) = c2cBlock(identifier, tid, memberId)
}
