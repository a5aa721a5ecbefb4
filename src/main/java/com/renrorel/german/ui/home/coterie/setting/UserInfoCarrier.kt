/*
 * Carries one UserInfo as a read-only property fixed at construction.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.ui.login.UserInfo

class UserInfoCarrier(userInfo: UserInfo) {
    val userInfo = userInfo
}
