/*
 * One body part of a notification; text defaults to null when omitted.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class NewNotifyBody(
    val alert: String?,
    val attachment: NotifyAttachmentInfo,
    val style: Style,
    val text : String? = null
)
