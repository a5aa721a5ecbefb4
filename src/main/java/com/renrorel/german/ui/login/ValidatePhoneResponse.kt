/*
 * Response model with a code that is publicly readable but privately set, plus a private nullable
 * validate flag.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.ui.base.BaseResponse

class ValidatePhoneResponse : BaseResponse() {
    var code: String? = null
        private set
    private var validate: Boolean? = null
}
