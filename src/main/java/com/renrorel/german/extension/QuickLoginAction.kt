/*
 * Logs in with the given account and password through a Koala POST request with id loginWithPwd. A
 * reply carrying a user runs onLoginSuccess on the activity, which sets the result and finishes
 * it, and then clears the quick account and password in SessionStore.
 */
package com.renrorel.german.extension

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.login.LoginWithPwdRequest
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.logError
import com.renrorel.german.utils.showToast as showMessage
import com.calnonex.koala.koalahttp.KoalaRequest
import com.calnonex.koala.koalahttp.KoalaTaskListener

/**
 * 账号登录
 */
class QuickLoginAction(private val activity: AppCompatActivity, private val account: String, private val password: String) {

    operator fun invoke() {

        logError(msg = "快速登录。")

        KoalaRequest.RequestBuilder()
            .setRequest(LoginWithPwdRequest("86", account, password))
            .setListener(object : KoalaTaskListener<UserInfo, LoginWithPwdRequest>() {

                override fun onResponse(
                    response: UserInfo?,
                    t: LoginWithPwdRequest,
                    statusCode: Int,
                    msg: String?
                ) {
                    // A null response shows a generic error toast and leaves the stored quick
                    // credentials in place.
                    if (response == null) {
                        showMessage("登录错误")
                        return
                    }

                    logError(msg = "登录成功")
                    activity.onLoginSuccess(response)
                    // Cleared only after onLoginSuccess has stored the user and finished the
                    // activity.
                    SessionStore.setQuickAccount("")
                    SessionStore.setQuickPassword("")
                }
            })
            .setId("loginWithPwd")
            .build()
            .executePost()
    }
}
