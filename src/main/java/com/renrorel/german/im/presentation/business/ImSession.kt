/*
 * Logs the signed-in user into NIM: it gets an IM token through ChatListRepository, logs in, and
 * stores the credentials that ImManager.init reuses.
 */
package com.renrorel.german.im.presentation.business

import com.renrorel.german.im.ImConfig
import com.renrorel.german.im.presentation.dispatch.LoginStatusParams
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import org.greenrobot.eventbus.EventBus

object ImSession {

    fun ensureLoggedIn(block: () -> Unit = {}) {
        // Returns without calling block or posting any event when there is no stored user or the
        // user has no id.
        val userInfo = SessionStore.user ?: return
        val accid = userInfo.id ?: return

        ChatListRepository.requestToken { resp ->
            val loginInfo =
                LoginInfo(resp.info?.accid, resp.info?.token, ImConfig.imKey)
            NIMClient.getService(AuthService::class.java).login(loginInfo)
                .setCallback(object : RequestCallback<LoginInfo> {
                    override fun onSuccess(param: LoginInfo) {
                        // Stored so that buildLoginInfo can supply credentials on the next init;
                        // block runs only on this success path.
                        SessionStore.imAccount = param.account
                        SessionStore.imToken = param.token
                        block()
                    }

                    override fun onFailed(code: Int) {
                        // Both failure paths post LoginStatusParams(false) and never call block.
                        EventBus.getDefault().post(LoginStatusParams(false))
                    }

                    override fun onException(exception: Throwable?) {
                        EventBus.getDefault().post(LoginStatusParams(false))
                    }
                })
        }
    }

    fun logout() {
        NIMClient.getService(AuthService::class.java).logout()
    }

    fun isLoggedIn(): Boolean {
        return NIMClient.getStatus() == StatusCode.LOGINED
    }

}
