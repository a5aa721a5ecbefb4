/*
 * Read-only aliases for CommentReply fields: created_at is the created_ts number, and the tip
 * properties give the summed count and outcome.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.login.UserInfo

/*
 * The names the comment-detail screen reads a comment's fields by: its author, when it was
 * written and the tips it received.
 */

val CommentReply.user: UserInfo? get() = author

val CommentReply.created_at: Double get() = created_ts

val CommentReply.tip_count: Int get() = sum_tip_count

val CommentReply.tip_outcome: Int get() = sum_tip_outcome
