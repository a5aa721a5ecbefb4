/*
 * Carries a comment, the operation done on it, an optional reply and an integer outcome.
 */
package com.renrorel.german.ui.home.coterie

import com.renrorel.german.model.CommentReply

class CommentReplyEvent(
        val comment: CommentReply,
        val operation: ReplyAndCommentOperation,
        val reply: CommentReply? = null,
        val outcome: Int = 0
)
