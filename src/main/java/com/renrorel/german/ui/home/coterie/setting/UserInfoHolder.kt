/*
 * Holds one UserInfo as a read-only property set once at construction.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.ui.login.UserInfo

class UserInfoHolder(userInfo: UserInfo) {
    val userInfo = userInfo
}
