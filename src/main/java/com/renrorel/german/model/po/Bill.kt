/*
 * Describes one ledger entry as a Serializable data class with snake_case fields. refunded_at
 * arrives as a string, and getRefundedAt turns it into a number.
 */
package com.renrorel.german.model.po

import androidx.annotation.Keep
import java.io.Serializable

/**
 * 流水实体类
 */
@Keep
data class Bill(
    val number: String,//流水号码
    val business_type: String,//业务类型
    val updated_at: Long,//时间
    val account_type: String,//账户类型
    val total: String,//用户账单变化金额
    val other_account_type: String?,//账户类型
    val other_total: String?,//账户变更变化的另一种货币金额,
    val refunded_status: String?,
    val remarks: String?,//备注
    val refund_status: String?,//退款状态
    val vip_month_num: String?,//会员月数
    val withdraw_number: String?,//提现账号
    val withdraw_status: String?,//提现状态
    val associated_number: String?,
    val refunded_at: String?
) : Serializable {

    /**
     * Reads refunded_at as seconds and returns milliseconds, so "12" gives 12000. A non-numeric
     * string gives 0, and a null field gives null.
     */
    fun getRefundedAt(): Long? {
        return this.refunded_at?.let {
            try {
                (it.toLong() * 1000)
            } catch (ex: Exception) {
                0
            }
        }
    }

}
