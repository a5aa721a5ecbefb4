/*
 * Pairs an identifier with the NewNoticeType of a notification list push.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

import com.renrorel.german.im.presentation.event.NewNoticeType

@Keep
data class NotificationListPushNotify(
    val identifier: String,
    val notification_type: NewNoticeType
)
