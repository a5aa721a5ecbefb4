/*
 * Mutable member fields with defaults: a blank instance has a null role, is not VIP, has empty
 * strings and level zero.
 */
package com.renrorel.german.ui.home.coterie.live.data

import androidx.annotation.Keep
import com.renrorel.german.model.UserRole

@Keep
data class TencentImUvwExtendedFieldInfoUserInfo(
        var role: UserRole? = null,
        var isVip: Boolean = false,
        var nickname: String = "",
        var memberId: String = "",
        var level: Int=0
)
