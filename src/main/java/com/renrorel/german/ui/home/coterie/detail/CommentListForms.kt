/*
 * Gives CommentListFragment Java-style getters and setters on CommentReply, Topic, UserInfo and
 * the event and response models, each reading or writing one property with no conversion. The
 * remaining forms forward to the permission view model, the coterie status check, and
 * CommentViewModel's delete and like calls, passing the caller's action as the view model's block.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.app.Activity
import com.renrorel.german.api.response.CommentsResponse
import com.renrorel.german.extension.handelCoterieStatusAndInfo
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Meta
import com.renrorel.german.model.Tip
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.CommentReplyEvent
import com.renrorel.german.ui.home.coterie.ReplyAndCommentOperation
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.login.UserInfo

// CommentListFragment reads the models through their Java accessor names; these are those accessors.

internal fun CommentReply.getId(): String = id

/**
 * Attaches the topic to the comment; null is accepted and stored.
 */
internal fun CommentReply.setTopic(topic: Topic?) {
    this.topic = topic
}

internal fun CommentReply.isLiked(): Boolean = liked

internal fun CommentReply.getReplies(): ArrayList<CommentReply> = replies

/**
 * A separate field from the replies list, so the two can differ; setRepliesCount changes only the
 * count, never the list.
 */
internal fun CommentReply.getRepliesCount(): Int = replies_count

internal fun CommentReply.setRepliesCount(count: Int) {
    replies_count = count
}

internal fun CommentReply.getLikesCount(): Int = likes_count

internal fun CommentReply.setLikesCount(count: Int) {
    likes_count = count
}

internal fun CommentReply.getSumTipCount(): Int = sum_tip_count

/**
 * sum_tip_count and sum_tip_outcome are two separate totals, each set on its own.
 */
internal fun CommentReply.setSumTipCount(count: Int) {
    sum_tip_count = count
}

internal fun CommentReply.getSumTipOutcome(): Int = sum_tip_outcome

internal fun CommentReply.setSumTipOutcome(outcome: Int) {
    sum_tip_outcome = outcome
}

/**
 * Nullable, unlike getReplies, so callers must check it.
 */
internal fun CommentReply.getTips(): ArrayList<Tip>? = tips

internal fun CommentReply.getCommentId(): String? = comment_id

internal fun CommentReply.getAuthor(): UserInfo? = author

internal fun CommentReply.setTopicPreview(preview: Boolean) {
    isTopicPreview = preview
}

internal fun UserInfo.getTotal_tip_outcome(): Int = total_tip_outcome

internal fun Topic.getId(): String = id

internal fun Topic.getPartition_id(): String? = partition_id

/**
 * A stored count, not the size of latest_comments.
 */
internal fun Topic.getComments_count(): Int = comments_count

/** The topic's latest comments (a list the server fills, so it can be changed in place). */
internal fun Topic.getLatest_comments(): MutableList<CommentReply> = latest_comments as MutableList<CommentReply>

internal fun Coterie.getTheme_color(): ThemeColor? = theme_color

internal fun CommentsResponse.getComments(): ArrayList<CommentReply> = comments

internal fun Meta.getMore(): Boolean = more

internal fun TopicAction.getTopic(): Topic = topic

internal fun TopicAction.getOperation(): TopicOperation = operation

internal fun TopicAction.getOutcome(): Int = outcome

internal fun CommentReplyEvent.getComment(): CommentReply = comment

internal fun CommentReplyEvent.getOperation(): ReplyAndCommentOperation = operation

internal fun CommentReplyEvent.getReply(): CommentReply? = reply

/** The permission asked for by a tap (reply / comment). */
internal fun PermissionsViewModel.permissionResponse() = permissionResult

/** The permission fetched in the background (delete): read by nobody here. */
internal fun PermissionsViewModel.backgroundPermissionResponse() = permissionStatus

/** The coterie checks before an action; the join prompt of a preview shows the base's own text, not [message]. */
internal fun Activity.handleCoterieStatusAndInfo(identifier: String, message: String): Boolean =
    handelCoterieStatusAndInfo(identifier)

/**
 * The action reaches the view model as its block parameter; when it runs is decided by
 * deleteComment.
 */
internal fun com.renrorel.german.network.viewmodel.CommentViewModel.deleteComment(identifier: String, commentId: String, action: () -> Unit) =
    deleteComment(identifier, commentId, block = action)

/**
 * Forwards likes the same way; isLike chooses between like and unlike.
 */
internal fun com.renrorel.german.network.viewmodel.CommentViewModel.toggleCommentLike(isLike: Boolean, identifier: String, commentId: String, action: () -> Unit) =
    toggleCommentLike(isLike, identifier, commentId, block = action)
