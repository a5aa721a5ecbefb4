/*
 * Enumerates four refund states; @Keep keeps the constant names intact under code shrinking.
 */
package com.renrorel.german.model.po

import androidx.annotation.Keep

@Keep
enum class RefundStatus {
    has_refunded, // 已经退款
    nonsupport_refund, // 不支持退款
    in_refund_deadline, // 可申请退款
    out_refund_deadline // 退款时间已过
}
