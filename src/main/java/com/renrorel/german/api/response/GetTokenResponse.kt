/*
 * Extends BaseResponse with a description and a nullable Token holding token and accid strings.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class GetTokenResponse : BaseResponse() {
    var info: Token? = null
    var desc: String = ""

    class Token {
        var token = ""
        var accid = ""
    }

}
