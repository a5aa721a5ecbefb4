/*
 * Routes a payment request to a payment handler chosen by the request's runtime type.
 */
package com.renrorel.german.proxy.pay

import com.renrorel.german.pay.AliPayClient
import com.renrorel.german.api.response.AliPayWarpper
import com.renrorel.german.api.response.GetWxPayInfoResponse
import com.renrorel.german.utils.openWxPay

object PayDispatcher {
    /**
     * A GetWxPayInfoResponse.PayRequest has its fields passed to openWxPay, and an AliPayWarpper
     * builds and runs an AliPayClient. Any other value is ignored.
     */
    fun pay(any: Any) {
        when (any) {
            is GetWxPayInfoResponse.PayRequest -> {
                openWxPay(any.appid, any.partnerid, any.prepayid, any.`package`, any.noncestr, any.timestamp, any.sign)
            }
            is AliPayWarpper -> {
                AliPayClient(any.context, any.orderStr, any.callback).pay()
            }
            else -> {}
        }
    }
}
