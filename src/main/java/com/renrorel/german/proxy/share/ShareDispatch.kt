/*
 * Extension that lets a caller fill in a ShareCommon through a callback and then sends it to the
 * channel named by shareTo.
 */
package com.renrorel.german.proxy.share

import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.utils.qq.shareLink
import com.renrorel.german.utils.share.ShareHelper
import com.renrorel.german.utils.wx.ShareImage2
import com.renrorel.german.utils.wx.WXShareType
import com.renrorel.german.utils.wx.sendImage
import com.renrorel.german.utils.wx.sendLink

fun ShareCommon.dispatch(xiu: (share: ShareCommon) -> Unit) {
    // The callback runs first, so the fields it sets are visible to the branch below.
    xiu(this)
    // shareTo is compared with ShareTo enum names. A value that matches no name sends nothing.
    when (shareTo) {
        ShareTo.WECHAT.name -> {
            this.wxShareLink?.sendLink()
        }
        ShareTo.WECHAT_MOMENT.name -> {
            // Moments sends the link and, when shareImgUrl is set, also sends that image to the
            // timeline scene.
            this.wxShareLink?.sendLink()
            this.shareImgUrl?.let {
                sendImage(ShareImage2(it, WXShareType.WXSceneTimeline))
            }
        }
        ShareTo.QQ.name -> {
            // A cleared activity reference passes null to shareLink.
            this.qqShareLink?.shareLink(weakReference?.get())
        }
        ShareTo.WEIBO.name -> {
            this.wbShareText?.let {
                ShareHelper.shareText(it, weakReference?.get())
            }
        }
    }
}
