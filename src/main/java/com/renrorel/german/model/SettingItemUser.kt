/*
 * Carries a UserInfo list with counts, optional titles and flags; only applyCount, title and
 * subTitle can change after construction.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.ui.login.UserInfo

@Keep
data class SettingItemUser(
        val userCount: String?,
        var applyCount: Int = 0,
        var title: String? = null,
        var subTitle: String? = null,
        val inArea: Boolean = false,
        val users: List<UserInfo> = listOf(),
        val isEnable: Boolean = true,
        val backgroundColor: Int? = null
)
