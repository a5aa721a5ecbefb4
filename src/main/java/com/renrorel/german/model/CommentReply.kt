/*
 * Describes one comment or reply taken from a response, with its author, permissions, like and tip
 * totals and a list of nested CommentReply items that forms a tree. Counts, liked and the replies
 * list are vars, so they can be changed in place on the same object.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo

class CommentReply : BaseResponse() {

    val id = ""
    val attachments: Att? = null
    val author: UserInfo? = null
    /**
     * Each child is itself a CommentReply, so nesting has no fixed depth in this type.
     */
    var replies: ArrayList<CommentReply> = arrayListOf() // 子回复的列表
    val permissions: List<Permissions> = arrayListOf() // 是否有权限删除某个评论
    val comment_id: String? = null // 所回复的评论的 id
    val comment_author: UserInfo? = null //所回复评论的作者信息
    val replied_member: UserInfo? = null // 如果不为空，代表回复的层级大于3
    val receive_score_notice: String? = null // 收到积分的提醒通知
    val toast: Toast? = null
    var likes_count: Int = 0
    var tips: ArrayList<Tip>? = null
    val content: String? = null
    val created_ts: Double = 0.0 // 评论的时间
    var replies_count = 0 // 子回复数（在 loadComment 的时候表示数量，在 loadReply 的时候表示子回复的子回复数）
    var liked: Boolean = false // 是否被赞
    var topic: Topic? = null
    var isAnimator: Boolean = false
    var isTopicPreview = false
    var sum_tip_outcome = 0
    var sum_tip_count = 0
}
