/*
 * Extends BaseResponse with a private, late-initialised code string.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.ui.base.BaseResponse

class ChangeMobileResponse : BaseResponse() {
    private lateinit var code: String
}
