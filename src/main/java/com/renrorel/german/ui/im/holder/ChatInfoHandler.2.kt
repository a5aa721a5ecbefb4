/*
 * Acts on a ChatInfo result according to its showType: 0 opens the shared group's conversation, 1
 * shows a toast, 2 shows the join dialog, and 3 shows either the dialog or calls joinChat,
 * depending on isCondition. Other values do nothing. As an RxJava Consumer, it can be passed
 * straight to subscribe. Each path that opens a conversation posts global_loading true, waits 2000
 * ms, posts false, and then opens the conversation from cache. The listener supplies the message
 * and the holder context, and manager hosts the dialog.
 */
package com.renrorel.german.ui.im.holder

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.renrorel.german.LiveDataBus
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.ImRepository
import com.renrorel.german.ui.im.event.ChatInfo
import com.renrorel.german.ui.im.event.JoinChat
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.openConversationFromCache
import com.renrorel.german.widget.dialog.ApplyJoinToChatDialog
import io.reactivex.functions.Consumer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatInfoHandler(val listener: ShareMessageViewHolder.MessageClickListener, val manager: FragmentManager) :
    Consumer<ChatInfo> {
    override fun accept(chatInfo: ChatInfo) {
        when (chatInfo.showType) {
            0 -> {
                // The holder context must be a FragmentActivity, or the cast inside this coroutine
                // throws ClassCastException.
                GlobalScope.launch {
                    LiveDataBus.postValue("global_loading", true)
                    delay(2000)
                    LiveDataBus.postValue("global_loading", false)
                    // Uses the circle identifier of the message's shared group chat, or an empty
                    // identifier when that chat is null.
                    openConversationFromCache(
                        listener.holder.context as FragmentActivity,
                        listener.message.sharedPublicGroupChat?.circleIdentifier ?: "",
                        chatInfo.tid
                    )
                }
            }
            1 -> {
                ToastUtils.showToast(string(R.string.chat_member_full))
            }
            2 -> {
                val applyJoinToChatDialog = ApplyJoinToChatDialog()
                applyJoinToChatDialog.setChatInfo(chatInfo)
                // The dialog is added to manager with its class's simple name as the tag.
                applyJoinToChatDialog.show(manager, ApplyJoinToChatDialog::class.java.simpleName)
            }
            3 -> {
                // When isCondition is 0, this takes the same dialog path as showType 2; any other
                // value joins directly through the network.
                if (chatInfo.isCondition == 0) {
                    val applyJoinToChatDialog = ApplyJoinToChatDialog()
                    applyJoinToChatDialog.setChatInfo(chatInfo)
                    applyJoinToChatDialog.show(manager, ApplyJoinToChatDialog::class.java.simpleName)
                } else {
                    val imRepository = ImRepository.getImApi()
                    // Requests the join with the chat's id and identifier, then applies the
                    // network schedulers and handleResponse before subscribing.
                    val joinChat = imRepository.joinChat(JoinChat("", chatInfo.id, chatInfo.identifier))
                        .applyNetSchedulers()
                        .compose(handleResponse())
                        .subscribe({
                            // On success, this opens the conversation by chatInfo.identifier, not
                            // by the shared message's circle identifier, after the same loading
                            // pause.
                            GlobalScope.launch {
                                LiveDataBus.postValue("global_loading", true)
                                delay(2000)
                                LiveDataBus.postValue("global_loading", false)

                                openConversationFromCache(
                                    listener.holder.context as FragmentActivity,
                                    chatInfo.identifier,
                                    chatInfo.tid
                                )
                            }
                        }, {
                        })
                    // Hands the subscription to bindToActivityLifecycle with the holder's context,
                    // which must also be a FragmentActivity.
                    joinChat.bindToActivityLifecycle(listener.holder.context as FragmentActivity)
                }
            }
            else -> {
            }
        }
    }
}
