package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.model.CommentBody
import com.renrorel.german.model.CommentReply

/*
 * The names the comment screens use for the server fields of comments and replies.
 */

/** The score notice the server sends with a new comment or reply. */
val CommentReply.receiveScoreNotice: String? get() = receive_score_notice

/** The number of replies of the comment. */
var CommentReply.repliesCount: Int
    get() = replies_count
    set(value) { replies_count = value }

/** The tips the comment received, in total. */
var CommentReply.sumTipOutcome: Int
    get() = sum_tip_outcome
    set(value) { sum_tip_outcome = value }

/** The number of members who tipped the comment. */
var CommentReply.sumTipCount: Int
    get() = sum_tip_count
    set(value) { sum_tip_count = value }

/** The member the reply answers. */
var CommentBody.repliedMemberId: String?
    get() = replied_member_id
    set(value) { replied_member_id = value }

/** Whether the member likes the comment. */
var CommentReply.likedByMe: Boolean
    get() = liked
    set(value) { liked = value }

/** The number of likes of the comment. */
var CommentReply.likesCount: Int
    get() = likes_count
    set(value) { likes_count = value }

/** The number of replies of the comment (as the detail screen names it). */
var CommentReply.replyCount: Int
    get() = replies_count
    set(value) { replies_count = value }

/** The number of replies of the comment (the comment's own comments). */
var CommentReply.commentsCount: Int
    get() = replies_count
    set(value) { replies_count = value }

/** The number of members who tipped the comment. */
var CommentReply.tipReceiveCount: Int
    get() = sum_tip_count
    set(value) { sum_tip_count = value }

/** The tips the comment received, in total. */
var CommentReply.tipOutcomeCount: Int
    get() = sum_tip_outcome
    set(value) { sum_tip_outcome = value }
