/*
 * Lets an Activity open the WeChat-binding screen for a result, passing phone, code, password and
 * bind flag as extras; Java calls it as BindWxLauncher.startBindWx(activity, ...).
 */
@file:JvmName("BindWxLauncher")

package com.renrorel.german.proxy

import android.app.Activity
import android.content.Intent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes

/**
 * 跳转到绑定微信页面
 */
fun Activity.startBindWx(
    countryCode: String = "",
    phoneNum: String = "",
    verifyCode: String = "",
    pwd: String = "",
    bindWx: Boolean = false
) {
    val i = Intent().apply {
        // Resolved by intent-filter action, so this string must match the target's declaration.
        action = "com.renrorel.german.ui.login.BindWXActivity"
        setPackage(packageName) // only this app may receive the number, code and password
        putExtra("bindWX", bindWx)
        putExtra(KeyConstants.keys.countryCodeKey(), countryCode)
        putExtra(KeyConstants.keys.verifyCodeKey(), verifyCode)
        putExtra(KeyConstants.keys.phoneNumKey(), phoneNum)
        putExtra(KeyConstants.keys.pwdKey(), pwd)
    }
    // The result arrives in onActivityResult under this request code.
    startActivityForResult(i, RequestCodes.codes.bindWx())
}
