/*
 * Serializable notification body of nullable text fields and an image attachment; each val stays
 * null as initialized.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
class NotifyBody : Serializable {
    val reply: String? = null
    val topic: String? = null
    val comment: String? = null
    val refund: String? = null
    val tip_message: String? = null
    val attachment: AttachmentImage? = null
}
