/*
 * Each launch passes its intent to the SDK API object from getApi, which calls onResp here, and
 * then closes the screen. Every payment response is posted as a PayResultEvent, whatever its code.
 */
package com.renrorel.german.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.german.utils.getApi
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus

/**
 * WeChat calls back here when a payment ends. The result is posted on EventBus as PayResultEvent,
 * with the code WeChat reported; the screen closes at once.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getApi().handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the newer intent first, so getIntent matches what is being handled on a reused
        // instance.
        setIntent(intent)
        getApi().handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        // Filtering on COMMAND_PAY_BY_WX posts only payment responses. Failures and cancellations
        // are posted too, so subscribers must check isSuccess.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(PayResultEvent(resp.errCode, resp.errStr))
        }
    }
}
