/*
 * Lists the kinds of operation a TopicAction can describe on a topic, from deletion and notices
 * through likes, comments, labels, votes and sharing.
 */
package com.renrorel.german.ui.home.coterie

enum class TopicOperation {
    DELETE,
    SET_NOTICE,
    SET_AREA_NOTICE,
    CANCEL_NOTICE,
    CANCEL_AREA_NOTICE,
    FAVORITE,
    UN_FAVORITE,
    LIKE,
    UN_LIKE,
    ADD_COMMENT,
    UPDATE_COMMENT,
    DELETE_COMMENT, // 删除评论
    READ,
    DELETE_NOTE_REMARK, // 删除话题备注
    NOTE_HIGHLIGHT, // 笔记标记高亮
    NOTE_UN_HIGHLIGHT, // 笔记取消标记高亮
    SHOW_MARK_POP_HINT, // 显示引导提示快弹窗
    UPDATE_LABEL,   // 更新话题标签
    DIGESTED,
    UPDATE_PARTITION,   // 更新话题所在分区
    VOTE,   // 投票
    SHARE
}
