package com.renrorel.german.ui.home.coterie

/**
 * Kind of change carried by a CommentReplyEvent.
 */
enum class ReplyAndCommentOperation {
    DELETE_REPLY, // 删除回复
    ADD_REPLY, // 添加回复
    LIKE_COMMENT, // 点赞评论
    UN_LIKE_COMMENT, // 取消点赞评论
}
