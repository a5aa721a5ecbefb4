package com.renrorel.german.ui.home.coterie.feed.topic

import java.io.Serializable

/**
 * Serializable, so a value can travel in a Bundle or Intent.
 */
enum class TopicPageType : Serializable {

    /**
     * 主页
     */
    FEED,

    /**
     * 圈子搜索结果页
     */
    LABEL,

    /**
     * 收藏帖子
     */
    MY_FAVORITE,

    /**
     * 圈内动态话题
     */
    IN_SPACE_TOPIC,

    /**
     * 圈内拍一拍
     */
    IN_SPACE_PUNCH,

    /**
     * 圈外动态话题
     */
    OUT_GLOBAL_TOPIC,

    /**
     * 圈外拍一拍
     */
    OUT_GLOBAL_PUNCH,

    /**
     * 动态搜索结果页
     */
    GLOBAL_FEED,

    /**
     * 消息通知中的话题
     */
    NOTICES_TOPIC,

    /**
     * ee discuss, start
     */
    DISCUSS_TOPIC

}
