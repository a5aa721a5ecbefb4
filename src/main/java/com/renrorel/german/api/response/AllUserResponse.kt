/*
 * Member list response with the members, a pending-applies count and flag, and an optional me
 * entry; defaults are empty, 0 and false.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo

class AllUserResponse: BaseResponse() {
    var members = ArrayList<UserInfo>()
    var applies_count = 0
    var has_applies = false
    val me: UserInfo? = null
}
