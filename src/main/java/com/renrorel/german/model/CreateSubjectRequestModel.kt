/*
 * Holds the fields of a request that creates a subject under an activity. All of them are private
 * vals set at construction, and attachments is optional.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.editor.UploadAttachmentObject
import java.io.Serializable

class CreateSubjectRequestModel(
    private val activity_id: String,
    private val body: String,
    private val subject_title: String,
    private val subjectDate: String,
    private val subjectStatus: String,
    private val identifier: String,
    private val attachments: UploadAttachmentObject.Companion.Att?
): Serializable
