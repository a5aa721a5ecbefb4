/*
 * Plain holder of a UserInfo reference, which may be null.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.ui.login.UserInfo

class UserInfoEvent(val userInfo: UserInfo?)
