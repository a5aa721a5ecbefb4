/*
 * BaseResponse subclass carrying price, bei and bi as mutable integers that default to zero.
 */
package com.renrorel.german.model.vo

import androidx.annotation.Keep

import com.renrorel.german.ui.base.BaseResponse

@Keep
data class PayDialogInfo(
        var price: Int = 0,
        var bei: Int = 0,
        var bi: Int = 0
) : BaseResponse()
