package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

/**
 * Constant names are the "type" strings in attachment JSON; renaming one stops matching messages
 * from being parsed.
 */
@Keep
enum class CustomMessageType {

    recall,               // 撤回消息

    sharedTopic,          // 分享帖子

    vipCard,              // VIP卡消息

    sharedPublicGroupChat, // 分享群聊

    vote,                   // 投票分享

    live,                   // 直播

    goods,                   // 商品

    course,                  // 课程

    sharedImage,             // shared punch image

    /**
     * The trailing underscore keeps this name clear of the Kotlin keyword default.
     */
    default_                // 无法识别的消息
}
