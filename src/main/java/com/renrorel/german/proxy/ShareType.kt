/*
 * Enumerates eight share modes: mini program, link, image and the WeChat app, plus four
 * WeChat-specific constants whose names state their case.
 */
package com.renrorel.german.proxy

import androidx.annotation.Keep

@Keep
enum class ShareType {
    /**
     * 小程序型
     */
    MINI_PROGRAM,

    /**
     * 链接型
     */
    LINK,

    /**
     * 图片型
     */
    IMAGE,

    /**
     * 微信App
     */
    OPEN_WECHAT,

    OPEN_WECHAT_MINIPROGRAM_FOR_FREE_INVITE,
    OPEN_WECHAT_MINIPROGRAM_FOR_FREE_QUESTION_INVITE,
    OPEN_WECHAT_MINIPROGRAM_FOR_FREE_VIP_INVITE,
    OPEN_WECHAT_GET_USERINFO

}
