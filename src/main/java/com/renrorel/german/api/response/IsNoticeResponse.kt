/*
 * Extends BaseResponse with one read-only Int count set by the constructor.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class IsNoticeResponse(val count: Int) : BaseResponse()
