/*
 * Reacts to a chat-info result by choosing one UI action from its showType: open the shared chat
 * after a loading pause, toast that the chat is full, show the join-application dialog, or send a
 * join request directly. It is handed out as an RxJava Consumer and reads the clicked message and
 * the view holder's context from the given listener.
 */
package com.renrorel.german.ui.im.holder

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.renrorel.german.R
import com.renrorel.german.LiveDataBus
import com.renrorel.german.extension.string
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.IMApi
import com.renrorel.german.ui.im.event.ChatInfo
import com.renrorel.german.ui.im.event.JoinChat
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.openConversationFromCache
import com.renrorel.german.widget.dialog.ApplyJoinToChatDialog
import io.reactivex.functions.Consumer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatInfoHandler(
    val listener: SharedMessageClickListener,
    private val manager: FragmentManager
) : Consumer<ChatInfo> {
    override fun accept(t: ChatInfo) = handleChatInfo(t)

    private fun handleChatInfo(info: ChatInfo) {
        // Values other than 0 to 3 fall through with no action.
        when (info.showType) {
            0 -> {
                // Show the global loading indicator briefly before opening the shared chat
                GlobalScope.launch {
                    LiveDataBus.post("global_loading", true)
                    // The loading flag is set, cleared after a fixed 2000 ms, and only then is the
                    // conversation opened.
                    delay(2000)
                    LiveDataBus.post("global_loading", false)
                    // A message with no shared group chat passes an empty circle identifier.
                    val circleIdentifier = listener.message.sharedPublicGroupChat?.circleIdentifier ?: ""
                    // peekContext must be a FragmentActivity, or the cast throws inside the
                    // coroutine.
                    openConversationFromCache(
                        listener.holder.peekContext() as FragmentActivity, circleIdentifier, info.tid
                    )
                }
            }
            1 -> {
                ToastUtils.show(R.string.chat_member_full.string())
            }
            2 -> {
                val dialog = ApplyJoinToChatDialog()
                dialog.setChatInfo(info)
                dialog.show(manager, ApplyJoinToChatDialog::class.java.simpleName)
            }
            3 -> {
                // An isCondition of 0 shows the same dialog as showType 2, while any other value
                // joins without a dialog.
                if (info.isCondition == 0) {
                    val dialog = ApplyJoinToChatDialog()
                    dialog.setChatInfo(info)
                    dialog.show(manager, ApplyJoinToChatDialog::class.java.simpleName)
                } else {
                    val location = JoinChat("", info.id, info.identifier)
                    // Success goes to JoinSuccessConsumer with this handler and the info, and
                    // errors go to JoinErrorIgnorer. The subscription is bound to the holder's
                    // activity lifecycle.
                    IMApi.api.joinChat(location).applyNetSchedulers()
                        .compose(handleResponse()).subscribe(
                            JoinSuccessConsumer(
                                this,
                                info
                            ), JoinErrorIgnorer
                        ).bindToActivityLifecycle(listener.holder.peekContext() as FragmentActivity)
                }
            }
        }

    }

}
