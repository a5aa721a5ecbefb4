/*
 * Serializable comment payload: required content, optional attachments and replied member id.
 */
package com.renrorel.german.model

import java.io.Serializable

data class CommentBody(
    val content: String,
    var attachments: CommentAtt? = null,
    var replied_member_id: String? = null
) : Serializable
