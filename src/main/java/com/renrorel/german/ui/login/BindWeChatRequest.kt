/*
 * Declares a request type whose nested, shrink-protected enum lists WeChat bind methods, each
 * carrying a lowercase string.
 */
package com.renrorel.german.ui.login

import androidx.annotation.Keep
import com.renrorel.german.ui.base.BaseAppRequest

class BindWeChatRequest protected constructor() : BaseAppRequest("") {

    @Keep
    enum class BindWxMethod(val arg: String) {
        APP("app"),
        QRCONNECT("qrconnect"),
        OAUTH("oauth"),
        WXAPP("wxapp")
    }
}
