/*
 * Sends links, images and mini-program cards to WeChat, and opens WeChat or a mini program,
 * through one shared SDK handle. The app id is read from config only on first use, and the SDK
 * handle is built from it on first use as well. shareWithWeChat is the entry point: it downloads
 * the thumbnail or image in a coroutine, builds a share model, and passes it to sendLink,
 * sendImage or sendMiniProgram. Each sender wraps the model in a WXMediaMessage and sends it
 * through the shared handle.
 */
package com.renrorel.german.utils.wx

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log
import com.renrorel.appconfig.ConfigManager
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.downloadShareImg as downloadShareImgBytes
import com.renrorel.german.extension.downloadShareImgInFile
import com.renrorel.german.extension.string
import com.renrorel.german.extension.truncate
import com.renrorel.german.share.CommonShareType
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.compressBitmapToBytes
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.wxMiniUsername
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// 微信申请的 appId
private val wxAppIdLazy = lazy { ConfigManager.configInfo4.thirdSdkKey.wx_app_key }

/**
 * Reads the configured key on the first call and returns the cached value after that, so the
 * config must already be loaded before the first WeChat call.
 */
fun getAppId(): String = getWxAppId()

private fun getWxAppId(): String = wxAppIdLazy.value

/**
 * Created once with the application context and the app id, then reused by every send and launch
 * below.
 */
private val wxApiLazy = lazy {
    WXAPIFactory.createWXAPI(MyApp.instance, getAppId(), true)
}

private fun getWxApi(): IWXAPI = wxApiLazy.value

/**
 * 分享内容
 */
fun shareWithWeChat(shareInfo: ShareInfo, shareWay: WXShareType = WXShareType.WXSceneSession): Job = GlobalScope.launch {
    when (shareInfo.type) {
        CommonShareType.LINK -> {
            ShareLink(
                linkUrl = shareInfo.url,
                title = shareInfo.title,
                desc = shareInfo.desc,
                thumb = shareInfo.imageUrl.downloadShareImgBytes(),
                shareType = shareWay,
            ).also {
                sendLink(it)
            }
        }
        CommonShareType.IMAGE -> {
            // The image is downloaded to a file, and its path, not its bytes, is what gets sent.
            ShareImage2(
                file =  shareInfo.imageUrl.downloadShareImgInFile(),
                shareWay = shareWay,
            ).also { sendImage(it) }
        }
        CommonShareType.MINI -> {
            // The scene is not passed here, because sendMiniProgram always sends to a chat
            // session.
            ShareMiniProgram(
                userName = wxMiniUsername,
                title = shareInfo.title,
                desc = shareInfo.desc,
                webpageUrl = shareInfo.url,
                path = shareInfo.path,
                thumb = shareInfo.imageUrl.downloadShareImgBytes(),
            ).also {
                sendMiniProgram(it)
            }
        }
        else -> Unit
    }
}

/**
 * 分享小程序
 */
fun sendMiniProgram(shareMiniProgram: ShareMiniProgram){
    val miniProgram = WXMiniProgramObject()
    miniProgram.webpageUrl = shareMiniProgram.webpageUrl
    miniProgram.userName = shareMiniProgram.userName
    miniProgram.path = shareMiniProgram.path
    miniProgram.miniprogramType = shareMiniProgram.miniprogramType
    val msg = WXMediaMessage(miniProgram)
    // Title and description are cut to at most 500 characters each before sending.
    msg.title = shareMiniProgram.title.truncate(maxLen = 500)
    msg.description = shareMiniProgram.desc.truncate(maxLen = 500)
    // Unlike sendLink, this thumbnail is sent without going through compressThumb.
    msg.thumbData = shareMiniProgram.thumb
    val req = SendMessageToWX.Req().apply {
        // Uses the current time in milliseconds as the request's transaction id.
        this.transaction = System.currentTimeMillis().toString()
        this.message = msg
        this.scene = SendMessageToWX.Req.WXSceneSession
    }
    getWxApi().sendReq(req)
}

fun sendImage(shareImage: ShareImage2) {
    val imgObj = WXImageObject()
    imgObj.setImagePath(shareImage.file)
    val msg = WXMediaMessage()
    msg.mediaObject = imgObj
    val req = SendMessageToWX.Req().apply {
        this.transaction = System.currentTimeMillis().toString()
        this.message = msg
        this.scene = shareImage.shareWay.scene
    }
    getWxApi().sendReq(req)
}

/**
 * 网页链接分享到微信
 */
fun sendLink(shareLink: ShareLink) {
    val webpage = WXWebpageObject()
    webpage.webpageUrl = shareLink.linkUrl
    val msg = WXMediaMessage(webpage)
    msg.title = shareLink.title.truncate(maxLen = 500)
    msg.description = shareLink.desc.truncate(maxLen = 500)
    msg.thumbData = compressThumb(shareLink.thumb)
    val req = SendMessageToWX.Req().apply {
        this.transaction = System.currentTimeMillis().toString()
        this.message = msg
        this.scene = shareLink.shareType.scene
    }
    getWxApi().sendReq(req)
}

// 空缩略图返回 null，超过 32KB 时重新压缩
private fun compressThumb(thumb: ByteArray): ByteArray? {
    return thumb.takeIf { it.isNotEmpty() }?.let {
        Log.d("WeChat", "shareLinkToWx thumb.size ${it.size}")

        val limit = 32 * 1024
        if (it.size <= limit) {
            it
        } else {
            val thumbBmp = BitmapFactory.decodeByteArray(it, 0, it.size)
            val compressThumb = thumbBmp.compressBitmapToBytes(32, true)
            Log.d("WeChat", "shareLinkToWx reCompress thumb.size ${compressThumb.size}")

            compressThumb
        }
    }
}

// 打开微信
fun Context.startWx() {
    // Targets WeChat's launcher activity by explicit component; if it is not installed,
    // startActivity throws and the catch shows an install-WeChat toast.
    try {
        val intent = Intent(Intent.ACTION_MAIN)
        val componentName = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        intent.addCategory(Intent.CATEGORY_LAUNCHER)  // 设置Category,常用的CATEGORY有：CATEGORY_LAUNCHER(设置应该出现在程序启动器的首选位置),CATEGORY_DEFAULT(在隐式Intent中，若没有其他的CATEGORY,默认就是它),CATEGORY_HOME(设置一个Activity应该作为Home显示到开机屏幕)
        // Needed so the activity can start when this Context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) //设置新TaskActivity激活方式：如果要开启Activity存在于一个新的Task之上
        intent.setComponent(componentName)  // 设置要启动的Activity的名称
        startActivity(intent)
    } catch (e: Exception) {
        ToastUtils.showToast(this, MyApp.instance.string(R.string.install_wechat_to_share))
    }
}

fun openMiniProgram(miniProgramUsername : String, miniProgramPath: String) {
    // Release or preview mini-program builds are chosen from app config.
    val jumpMiniProgramType = if(AppUrlConfig.isMiniProgramRelease) WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE else WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW
    "openWxMiniProgram = $miniProgramPath".logErrorDefaultTag()
    WXLaunchMiniProgram.Req().apply {
        userName = miniProgramUsername
        path = miniProgramPath
        miniprogramType = jumpMiniProgramType
    }.also {
        getWxApi().sendReq(it)
    }
}
