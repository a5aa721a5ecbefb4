/*
 * Shares plain text, or text with a local image, to Weibo through WbShareHandler. shareByType
 * picks the kind of message from the share type: images go with their text, links become the title
 * followed by the url, and other types do nothing. Each send builds a WeiboMultiMessage, then
 * creates a new handler on the given activity and registers it before sharing. With a null
 * activity the message is built but nothing is sent.
 */
package com.renrorel.german.utils.share

import android.app.Activity
import com.renrorel.german.share.CommonShareType
import com.renrorel.german.ui.browser.data.ShareInfo
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.share.WbShareHandler

object ShareHelper {

fun shareByType(shareInfo: ShareInfo, activity: Activity?) {
    when (shareInfo.type) {
        CommonShareType.IMAGE -> {
            shareImageAndText(
                shareInfo.text,
                shareInfo.imagePath,
                activity
            )
        }
        CommonShareType.LINK -> {
            shareText(
                shareInfo.title + "" + shareInfo.url,
                activity
            )
        }
        else -> {
        }
    }

}

/**
 * 只分享文字
 */
fun shareText(text: String, activity: Activity?) {
    val textObject = TextObject()
    textObject.text = text

    val weiboMessage = WeiboMultiMessage()
    weiboMessage.textObject = textObject

    activity?.apply {
        val shareHandler = WbShareHandler(this)
        shareHandler.registerApp()
        shareHandler.shareMessage(weiboMessage, false)
    }
}

/**
 * 分享图片 附带文字
 */
fun shareImageAndText(text: String, imagePath: String, activity: Activity?) {
    val textObject = TextObject()
    textObject.text = text

    val imageObj = ImageObject()
    // The image is passed by file path instead of as loaded image data.
    imageObj.imagePath = imagePath

    val weiboMessage = WeiboMultiMessage()

    weiboMessage.textObject = textObject
    weiboMessage.imageObject = imageObj

    activity?.apply {
        val shareHandler = WbShareHandler(this)
        shareHandler.registerApp()
        shareHandler.shareMessage(weiboMessage, false)
    }
}
}
