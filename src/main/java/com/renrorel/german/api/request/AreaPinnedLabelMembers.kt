/*
 * Wraps an optional, reassignable list of user infos that stays null until set.
 */
package com.renrorel.german.api.request

import com.renrorel.german.ui.login.UserInfo

import java.io.Serializable
import java.util.ArrayList

data class AreaPinnedLabelMembers(var members: ArrayList<UserInfo>? = null) : Serializable
