/*
 * Adds a nullable code field, private to this class, to BaseResponse.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.ui.base.BaseResponse

class BindMobileResponse : BaseResponse() {
    private var code: String? = null
}
