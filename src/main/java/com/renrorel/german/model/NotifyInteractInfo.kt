/*
 * Avatar, nickname, member id and integer role of a notification participant.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class NotifyInteractInfo(
        val avatar: String?,
        val nickname: String?,
        val memberId: String?,
        val role: Int
)
