/*
 * One reply with apply_id, content, a Double created_ts and a nullable user, all mutable.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo

class ReplyMessage : BaseResponse() {
    var apply_id:String = ""
    var content:String = ""
    var created_ts:Double = 0.0
    var user:UserInfo ? = null
}
