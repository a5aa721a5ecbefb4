/*
 * Wraps a list of ChatInfoVo, and equality and hashing defer to that list; two wrappers match when
 * their lists hold equal chats in the same order, and a null list hashes to 0.
 */
package com.renrorel.german.ui.im.event

import java.io.Serializable

class ChatInfoVos : Serializable {
    var chatInfoVos: List<ChatInfoVo>? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChatInfoVos) return false
        return chatInfoVos == other.chatInfoVos
    }

    override fun hashCode(): Int {
        return chatInfoVos?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "ChatInfoVos(chatInfoVos=$chatInfoVos)"
    }
}
