/*
 * Serializable bundle of a subject's values: activity and subject ids, body, title, date, status,
 * identifier and optional attachments. Every field is private and has no getter, so other Kotlin
 * code cannot read the values after construction.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.editor.UploadAttachmentObject
import java.io.Serializable

class FixSubjectRequestModel(private val activity_id: String, private val id: String, private val body: String, private val subject_title: String, private val subjectDate: String,
                             private val subjectStatus: String, private val identifier: String, private val attachments: UploadAttachmentObject.Companion.Att?) : Serializable
