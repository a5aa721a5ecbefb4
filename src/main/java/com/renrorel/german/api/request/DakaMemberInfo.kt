package com.renrorel.german.api.request

import androidx.annotation.Keep
import com.renrorel.german.ui.login.UserInfo
import java.io.Serializable

/**
 * One member in a check-in activity's member list, with the number of days they checked in.
 */
@Keep
data class DakaMemberInfo(val member: UserInfo?, val dakaCount: Int = 0) : Serializable
