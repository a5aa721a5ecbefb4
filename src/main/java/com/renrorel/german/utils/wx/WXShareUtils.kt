/*
 * Object-form wrapper over the package-level shareWithWeChat, keeping its chat-session default
 * when no scene is passed.
 */
package com.renrorel.german.utils.wx

import com.renrorel.german.ui.browser.data.ShareInfo

/** The WeChat share under the object form the topic detail's share actions call. */
object WXShareUtils {
    fun shareWithWeChat(shareInfo: ShareInfo, shareWay: WXShareType = WXShareType.WXSceneSession) =
        com.renrorel.german.utils.wx.shareWithWeChat(shareInfo, shareWay)
}
