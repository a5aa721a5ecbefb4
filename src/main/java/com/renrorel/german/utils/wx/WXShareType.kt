package com.renrorel.german.utils.wx

/**
 * 微信分享到会话、朋友圈还是收藏
 */
enum class WXShareType(val scene: Int) {
    /**
     * 好友
     */
    WXSceneSession(0),
    /**
     * 朋友圈
     */
    WXSceneTimeline(1),
    /**
     * 微信收藏
     */
    WXSceneFavorite(2)
}
