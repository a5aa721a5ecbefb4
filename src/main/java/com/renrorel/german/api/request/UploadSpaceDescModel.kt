/*
 * Serializable, mutable payload pairing an identifier with rich_description text and optional
 * attachments that default to null.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

import com.renrorel.german.ui.editor.UploadAttachmentObject

import java.io.Serializable

@Keep
class UploadSpaceDescModel(var identifier: String, var rich_description: String, var attachments: UploadAttachmentObject.Companion.Att? = null) : Serializable
