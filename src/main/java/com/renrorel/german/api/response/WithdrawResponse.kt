/*
 * Carries a withdrawal result; remark and arrival_time start as empty strings.
 */
package com.renrorel.german.api.response

import java.io.Serializable

class WithdrawResponse(val success: Boolean, val order_no: String, val amount: String, val paid_at: String) : Serializable {
    var remark = ""
    var arrival_time = ""
}
