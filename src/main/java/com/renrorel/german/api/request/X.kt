/*
 * Pairs a dakaCount with a UserInfo member, kept by @Keep for reflection.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep
import com.renrorel.german.ui.login.UserInfo

@Keep
data class X(
    val dakaCount: Int,
    val member: UserInfo,
)
