/*
 * Carries the payment response's code and message. isSuccess is true only when the code equals the
 * SDK's ERR_OK.
 */
package com.renrorel.german.wxapi

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * A WeChat payment result, posted on EventBus by WXPayEntryActivity with the code the SDK reported.
 */
class PayResultEvent(
    val errCode: Int,
    val errStr: String?
) {
    val isSuccess: Boolean get() = errCode == BaseResp.ErrCode.ERR_OK
}
