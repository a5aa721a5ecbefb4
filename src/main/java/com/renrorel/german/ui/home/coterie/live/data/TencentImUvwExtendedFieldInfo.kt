/*
 * Holds a single member-info object, and @Keep preserves its name through code shrinking.
 */
package com.renrorel.german.ui.home.coterie.live.data

import androidx.annotation.Keep

@Keep
data class TencentImUvwExtendedFieldInfo(
        val memberInfo: TencentImUvwExtendedFieldInfoUserInfo
)
