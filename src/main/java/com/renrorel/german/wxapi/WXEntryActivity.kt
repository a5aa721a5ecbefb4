/*
 * Each launch hands its intent to the SDK API object from getApi, which dispatches the response to
 * onResp here, and then closes the screen. A successful authorization becomes an AuthCode event.
 * Nothing is posted for failures, cancellations or share results.
 */
package com.renrorel.german.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.german.proxy.AuthCode
import com.renrorel.german.utils.getApi
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus

/**
 * WeChat calls back here after a login authorization or a share. An authorization that succeeded is
 * posted on EventBus as AuthCode (the login and bind screens exchange its code); the screen closes at
 * once.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getApi().handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the intent being handled when an existing
        // instance is reused.
        setIntent(intent)
        getApi().handleIntent(intent, this)
        finish()
    }

    /**
     * Requests coming from WeChat are ignored; only responses matter here.
     */
    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        // Both checks are needed: share responses are not SendAuth.Resp, and a denied or cancelled
        // authorization has a non-OK code, so neither produces an AuthCode.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            EventBus.getDefault().post(AuthCode(resp.code))
        }
    }
}
