/*
 * Forwards group-chat calls to ImRepository's GroupChatApi, which is fetched anew on each call.
 */
package com.renrorel.german.network.req

import com.renrorel.german.network.api.GroupChatApi
import com.renrorel.german.ui.im.event.JoinChat

/**
 * The group-chat calls under the names the chat screens use (`IMApi.api.joinChat(..)`), on the
 * GroupChatApi proxy of ImRepository.
 */
object IMApi {
    /**
     * Returns the object itself, so IMApi.api.joinChat(..) and IMApi.joinChat(..) are the same
     * call.
     */
    val api: IMApi get() = this

    /** The GroupChatApi proxy itself. */
    val imApi: GroupChatApi get() = ImRepository.getImApi()

    /** Join a public group chat (v4/group_chat/apply). */
    fun joinChat(joinChat: JoinChat) = ImRepository.getImApi().applyGroupChat(joinChat)

    /** One chat's info (v4/group_chat/select_one_chat). */
    fun oneChatInfo(joinChat: JoinChat) = ImRepository.getImApi().selectOneChat(joinChat)
}
