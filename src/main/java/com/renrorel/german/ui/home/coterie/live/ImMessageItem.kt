/*
 * Converts one IM SDK message into a chat-list item by copying its id, self flag, timestamp,
 * sender and peer onto the inherited message fields. The display name comes from the sender's
 * group name card in group conversations and from the sender nickname otherwise. The text is
 * either the content passed in or the first message element. An optional custom element at index 1
 * supplies the sender's extended user info.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.ui.home.coterie.live.data.TencentImUvwExtendedFieldInfoUserInfo
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem

class ImMessageItem : LiveMessage2 {

    private var text: String = ""

    constructor() : super()

    constructor(msg: TIMMessage, content: String? = null) : super() {
        msgId = msg.msgId
        self = msg.isSelf
        timestamp = msg.timestamp()
        sender = msg.sender
        nickname = when (msg.conversation?.type) {
            TIMConversationType.Group -> {
                val profile = msg.senderGroupMemberProfile
                profile.nameCard
            }
            else -> msg.senderNickname
        }
        peer = msg.conversation.peer

        if (content != null) {
            text = content
        } else {
            // If element 0 is not a text element, the cast throws and the item shows the localized
            // "not supported" string instead.
            try {
                //text消息类
                val textElem = msg.getElement(0) as TIMTextElem
                text = textElem.text
            } catch (e: Exception) {
                text = string(R.string.view_conversation_not_supply_message)
            }
        }

        // Any exception while reading or parsing element 1 is swallowed, so messages without a
        // usable custom element keep extInfo as null.
        try {
            val customElem = msg.getElement(1) as TIMCustomElem?
            extInfo = customElem?.let {
                it.getCustomNotifyData(TencentImCustomType.userExtType().clazz)
            }
        } catch (e: Exception) {

        }
    }

    fun getText() = text

}
