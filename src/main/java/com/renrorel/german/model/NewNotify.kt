/*
 * Holds one notification message with nullable attachment, body parts, interaction and redirect;
 * only unReadCount can change after construction.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class NewNotify(
    val attachment: NotifyAttachmentInfo?,
    val body: List<NewNotifyBody>?,
    val createTime : Long,
    val interact: NotifyInteractInfo?,
    val messageId : String,
    val redirect: String?,
    val uiType: Int,
    var unReadCount: Int
)
