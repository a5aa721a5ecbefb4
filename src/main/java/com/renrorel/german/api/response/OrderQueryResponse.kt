/*
 * Response wrapping one order, which stays null when absent.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class OrderQueryResponse : BaseResponse() {
    val order: Order? = null
}
