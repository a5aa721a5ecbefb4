/*
 * Purposes for requesting a verification code; each constant carries a fixed lowercase arg string
 * that can differ from its name, for example BIND_PHONE maps to "bind_mobile".
 */
package com.renrorel.german.ui.login

enum class VerifyCodeReason(val arg: String) {
    REGISTER("registration"),
    RESET_PWD("reset_password"),
    SET_PWD("set_password"),
    CHANGE_PHONE("change_phone_number"),
    BIND_PHONE("bind_mobile"),
    BIND_ALIPAY("bind_alipay"),
    UNBIND_ALIPAY("unbind_alipay"),
    UNBIND_WEIXIN("unbind_wechat")
}
