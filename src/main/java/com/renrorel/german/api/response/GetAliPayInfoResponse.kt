/*
 * Extends BaseResponse with an order number and a nullable pay request wrapping one order string,
 * which outside code can read but not set.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep
import com.renrorel.german.ui.base.BaseResponse

class GetAliPayInfoResponse : BaseResponse() {
    var pay_request: PayRequest? = null
        private set

    var order_no: String = ""

    @Keep
    data class PayRequest(
            var order_str: String
    )
}
