/*
 * Extends BaseResponse with a mutable list of UserInfo that starts empty.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo

class ExpiredMemberResponse : BaseResponse() {
    var members = ArrayList<UserInfo>()
}
