/*
 * Serializable payload for submitting a note, where identifier, id and body are required and label
 * IDs and attachments default to null.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.ui.editor.UploadAttachmentObject
import java.io.Serializable

@Keep
data class PunchNoteRequestModel(val identifier: String,
                                 val id: String,
                                 val body: String,
                                 val label_ids: List<String>? = null,
                                 val attachments: UploadAttachmentObject.Companion.Att? = null) : Serializable
