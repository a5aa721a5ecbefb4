/*
 * Adds a nullable active flag to BaseResponse, defaulting to null.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.ui.base.BaseResponse

class CheckVerifyCodeResponse: BaseResponse() {
    val active: Boolean ?= null
}
