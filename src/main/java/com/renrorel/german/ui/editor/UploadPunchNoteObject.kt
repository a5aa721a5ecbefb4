/*
 * Immutable upload payload holding a card type, a date string and a body, reusing Att for
 * attachments; optional fields default to null.
 */
package com.renrorel.german.ui.editor

import androidx.annotation.Keep

@Keep
data class UploadPunchNoteObject(
    val cardType: String,
    val dakaDate: String,
    val subject_id: String? = null,

    val body: String,

    val label_ids: List<String>? = null,

    val attachments: UploadAttachmentObject.Companion.Att? = null,

    val partition_id: String? = null

)
