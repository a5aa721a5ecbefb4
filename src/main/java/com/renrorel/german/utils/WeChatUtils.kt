/*
 * Wraps the WeChat open SDK. The app id is read lazily from config, and a single IWXAPI is created
 * on first use. Login authorization and payment requests are both sent through that shared
 * instance.
 */
package com.renrorel.german.utils

import android.content.Context
import androidx.annotation.Keep
import com.renrorel.appconfig.ConfigManager
import com.renrorel.german.MyApp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Lazy, so the config is first read when getApi builds the API.
 */
val WX_APP_ID: String by lazy { ConfigManager.configInfo.thirdSdkKey.wx_app_key }
val WX_MINI_USERNAME: String by lazy { ConfigManager.configInfo.thirdSdkKey.wx_mini_username }

fun Context.openWechatGetUserInfo() {
    val req = SendAuth.Req()
    req.scope = "snsapi_userinfo" //应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
    req.state = "AccountOperation" // 用于保持请求和回调的状态，授权请求后原样带回给第三方。该参数可用于防止csrf攻击（跨站请求伪造攻击），建议第三方带上该参数，可设置为简单的随机数加session进行校验
    getApi().sendReq(req)
}


private var api: IWXAPI? = null
private val apiLock = "E9AC26BC421E2D6ABEEFAC61F5D65266"
/**
 * On first call, builds the API from the application instance and WX_APP_ID, then returns the
 * cached instance afterwards.
 */
fun getApi(): IWXAPI {
    if (api == null) {
        synchronized(apiLock) {
            api = WXAPIFactory.createWXAPI(MyApp.instance, WX_APP_ID, true)
        }
    }
    return api!!
}

/**
 * Keep stops code shrinking from removing or renaming this function. It copies the payment fields
 * unchanged into a PayReq, and the signature arrives precomputed in sign.
 */
@Keep
fun openWxPay(
    appId: String,
    partnerId: String,
    prepayId: String,
    packageValue: String,
    nonceStr: String,
    timeStamp: String,
    sign: String
) {
    val request = PayReq()
    request.appId = appId
    request.partnerId = partnerId
    request.prepayId = prepayId
    request.packageValue = packageValue
    request.nonceStr = nonceStr
    request.timeStamp = timeStamp
    request.sign = sign
    getApi().sendReq(request)
}
