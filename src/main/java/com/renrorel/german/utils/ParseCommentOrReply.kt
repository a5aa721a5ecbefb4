package com.renrorel.german.utils

import java.io.Serializable

/**
 * Describe: 评论和回复
 */

data class ParseCommentOrReply(
        val identifier:String,
        val topicId: String,
        val commentId: String,
        val replyId: String?
) : Serializable
