/*
 * Holds video upload credentials and addresses, each readable from outside but with a private
 * setter.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class UploadVideoAuthResponse : BaseResponse() {
    var AuthTimeout: Long = 0
        private set
    var RequestId: String? = null
        private set
    var TemplateGroupId: String? = null
        private set

    var UploadAddress: String? = null
        private set

    var UploadAuth: String? = null
        private set
    var VideoId: String? = null
        private set
    /**
     * Set to the device clock in milliseconds when the instance is created; unlike the other
     * fields, it stays publicly writable.
     */
    var recordLocalTime = System.currentTimeMillis()

}
