package com.renrorel.german.ui.home.coterie.notices

import androidx.annotation.Keep

/**
 * Defaults let instances be built when fields are missing: zero count, empty strings.
 */
@Keep
data class InteratcNotification(
    var unReadCount: Int = 0,
    var identifier: String = "",
    val latestMemberAvatarUrl: String = "",
)
