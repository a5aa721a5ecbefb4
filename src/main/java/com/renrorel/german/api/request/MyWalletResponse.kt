/*
 * Wallet response with balances, totals, withdrawal flags and an Alipay account; every field
 * starts at a default value.
 */
package com.renrorel.german.api.request

import com.renrorel.german.ui.base.BaseResponse

class MyWalletResponse : BaseResponse() {
    var balance: Double = 0.0
    var frozen: Boolean = false
    var pending_in_balance: Double = 0.0
    var revenue_total: Double = 0.0
    var token: Double = 0.0
    var withdrawable_balance: Double = 0.0
    var withdrawn_total: Double = 0.0
    /**
     * Defaults to true, whereas frozen defaults to false.
     */
    var withdrawable: Boolean = true
    var alipay_account: String = ""
    var alipay_name: String = ""
}
