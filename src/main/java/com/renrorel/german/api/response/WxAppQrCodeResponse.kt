/*
 * Extends BaseResponse with a nullable qrcode_url, null until assigned.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class WxAppQrCodeResponse : BaseResponse() {
    public var qrcode_url: String? = null
}
