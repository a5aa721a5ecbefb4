package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.ui.home.coterie.live.data.TencentImUvwExtendedFieldInfoUserInfo

/**
 * 直播间消息类
 * 业务多态化
 * 自定义消息类型多态化
 *
 */
open class LiveMessage2 {
    /**
     * 是否为自己的消息
     */
    var self = false
    val isSelf: Boolean get() = self
    /**
     * 发送方的id
     */
    var sender: String = ""
    /** The sender's user id (the IM account is the user id). */
    val userId: String get() = sender
    /**
     * 发送方名称
     */
    var nickname: String? =""
    /**
     * 对方
     */
    var peer: String = ""
     /**
      * User details carried in the second, custom element of the IM message; stays null when that
      * element is absent or cannot be parsed.
      */
     var extInfo: TencentImUvwExtendedFieldInfoUserInfo? = null
     val userInfo get() = extInfo
    /**
     * 消息id
     */
    var msgId: String = ""
    /**
     * 消息时间戳
     */
    var timestamp = 0L


}
