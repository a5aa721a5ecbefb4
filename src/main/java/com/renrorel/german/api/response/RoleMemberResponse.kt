/*
 * Response listing UserInfo members in a list that starts empty.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo

class RoleMemberResponse : BaseResponse() {
    val members:ArrayList<UserInfo> = ArrayList()
}
