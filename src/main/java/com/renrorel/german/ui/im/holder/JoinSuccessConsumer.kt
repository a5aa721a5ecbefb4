/*
 * Handles a successful join by raising the global loading flag for two seconds and then opening
 * the joined conversation from cache. The context comes from the handler's listener holder.
 */
package com.renrorel.german.ui.im.holder

import androidx.fragment.app.FragmentActivity
import com.renrorel.german.LiveDataBus
import com.renrorel.german.ui.im.event.ChatInfo
import com.renrorel.german.utils.openConversationFromCache
import io.reactivex.functions.Consumer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class JoinSuccessConsumer(
    private val handler: ChatInfoHandler,
    private val chatInfo: ChatInfo
) : Consumer<Void> {
    override fun accept(t: Void?) = onJoinSuccess(t)

    private fun onJoinSuccess(v: Void?) {
        // Show the global loading indicator briefly before opening the joined chat
        GlobalScope.launch {
            LiveDataBus.post("global_loading", true)
            delay(2000)
            LiveDataBus.post("global_loading", false)
            // Runs only after the delay. The holder's peekContext() must be a FragmentActivity,
            // and the conversation is chosen by chatInfo's identifier and tid.
            openConversationFromCache(
                handler.listener.holder.peekContext() as FragmentActivity,
                chatInfo.identifier, chatInfo.tid
            )
        }
    }
}
