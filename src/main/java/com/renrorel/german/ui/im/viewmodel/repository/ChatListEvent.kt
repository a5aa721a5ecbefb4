/*
 * Lists the kinds of change a chat list can be told about, one constant per event, with no state
 * or logic of its own.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming these constants, so their names stay stable
 * at runtime.
 */
@Keep
enum class ChatListEvent {
    // 解散群聊
    DismissGroup,

    // 清空聊天记录
    ClearChatHistory,

    // 发送撤回、删除消息
    RemoveOrRevokeMessage,

    // 更新草稿信息
    UpdateDraftMessage,

    // 收到新消息
    ReceiveNewMessage,

    // 收到新的通知
    ReceiveNotification,

    // 收到已读通知
    ReadNotification,

    // 更新某一个单个会话红点
    UpdateConversationUnReadCount,

    // 将会话标记已读和标记未读
    TagReadOrUnReadConversation,

    RePostAllConversationMap,

    UpdateConversationList,

    SetConversationNotify,

    RefreshNotificationByIdentifier
}
