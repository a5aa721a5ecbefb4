/*
 * Response whose data list of RechargeItem defaults to an empty list, extending BaseResponse.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

import com.renrorel.german.ui.base.BaseResponse

@Keep
class RechargeListResponse : BaseResponse() {
    val data: @JvmSuppressWildcards List<RechargeItem> = arrayListOf()
}
