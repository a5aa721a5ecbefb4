/*
 * Response whose only added field is an available flag, on top of BaseResponse.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class CheckCodeResponse(val available: Boolean) : BaseResponse()
