/*
 * Extends BaseResponse with an order number and a nullable pay request of seven strings, both kept
 * under shrinking.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep
import com.renrorel.german.ui.base.BaseResponse

@Keep
class GetWxPayInfoResponse : BaseResponse() {
    var pay_request: PayRequest? = null

    var order_no: String = ""

    /**
     * The package field needs backticks because package is a Kotlin keyword.
     */
    @Keep
    data class PayRequest(
        var appid: String,
        var partnerid: String,
        var prepayid: String,
        var `package`: String,
        var noncestr: String,
        var timestamp: String,
        var sign: String
    )
}
