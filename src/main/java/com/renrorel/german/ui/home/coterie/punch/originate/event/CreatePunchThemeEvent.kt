/*
 * Immutable Serializable holder; deleteFolder is required, while the other five values, including
 * the attachment object, may be null.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

import com.renrorel.german.ui.editor.UploadAttachmentObject
import java.io.Serializable

class CreatePunchThemeEvent(
    val deleteFolder: String,
    val body: String?,
    val subject_title: String?,
    val subjectDate: String?,
    val subjectStatus: String?,
    val attachments: UploadAttachmentObject.Companion.Att?
) : Serializable
