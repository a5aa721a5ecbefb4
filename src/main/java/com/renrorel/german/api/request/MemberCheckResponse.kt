/*
 * Membership check result whose three predicates split on the refundable flag and the amount.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep
import com.renrorel.german.ui.base.BaseResponse

@Keep
data class MemberCheckResponse(
    private val refundable: Boolean, //true - 可退款; false - 不可退款
    val amount: Double,
    val refund_hours: Int
) : BaseResponse() {
    /**
     * True only for not refundable with amount exactly 0.0; refundable with amount 0.0 (or any
     * negative amount) satisfies none of the three predicates.
     */
    fun isFreeMember(): Boolean {
        return !refundable && amount == 0.00
    }

    fun isRefundable(): Boolean {
        return refundable && amount > 0.00
    }

    fun isNotRefundable(): Boolean {
        return !refundable && amount > 0.00
    }
}
