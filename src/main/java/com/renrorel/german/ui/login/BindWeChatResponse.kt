/*
 * Extends BaseResponse with a private, late-initialised error of the model Error type.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.ui.base.BaseResponse

class BindWeChatResponse : BaseResponse() {
    private lateinit var error: com.renrorel.german.model.Error
}
