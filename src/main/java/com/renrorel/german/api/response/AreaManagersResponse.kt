/*
 * Response holding a list of admin UserInfo entries, empty by default.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo

class AreaManagersResponse: BaseResponse() {
    val admins = arrayListOf<UserInfo>()
}
