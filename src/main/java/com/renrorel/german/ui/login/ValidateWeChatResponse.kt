/*
 * Response model extending BaseResponse with a single private nullable code field.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.ui.base.BaseResponse

class ValidateWeChatResponse : BaseResponse() {
    private var code: String? = null
}
