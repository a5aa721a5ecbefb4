/*
 * Response holding a list of DakaMemberInfo entries; @Keep keeps it from being stripped or renamed
 * by shrinking.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

import com.renrorel.german.ui.base.BaseResponse

@Keep
data class PuncherCalendarUserResponse(val list: @JvmSuppressWildcards List<DakaMemberInfo>) : BaseResponse()
