/*
 * Wraps a UserInfo instance as a single parameter object for dispatch.
 */
package com.renrorel.german.im.presentation.dispatch

import com.renrorel.german.ui.login.UserInfo

class UserInfoParams(val userInfo: UserInfo)
