/*
 * Response holding a nullable list of ReplyMessage items.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class ReplyMessagesResponse : BaseResponse() {
    val replies:List<ReplyMessage> ?=null
}
