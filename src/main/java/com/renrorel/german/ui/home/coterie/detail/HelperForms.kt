/*
 * Thin extension functions and properties that give CommentDetailActivity, CoterieDetailActivity,
 * PermissionsViewModel, MoreAdapter and a few widgets the names their helper classes call. Each
 * one forwards straight to a member of its receiver. None holds state of its own, so every read or
 * write lands on the receiver's own field: setting hasReplyFlag changes hasReply itself. Calls
 * through these forms keep whatever ordering rules the forwarded members have.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.app.Activity
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.german.widget.CopyPopupWindow
import com.werb.library.MoreAdapter

// The forms the extracted helpers of CommentDetailActivity / CoterieDetailActivity call (listeners, actions,
// callbacks), each the screen's own member under the helper's name.

internal fun CommentDetailActivity.bindComment(comment: CommentReply) = bindCommentView(comment)

internal fun CommentDetailActivity.setupInputBar() = setupInputBarView()

internal fun CommentDetailActivity.observePermissions() = observePermissionsLive()

internal fun CommentDetailActivity.popupWindow(): CopyPopupWindow = pop

internal fun CommentDetailActivity.loadRepliesFrom() = loadReplies()

internal fun CommentDetailActivity.deleteReplyFrom(reply: CommentReply) = deleteReply(reply)

internal fun CommentDetailActivity.likeReplyFrom(reply: CommentReply) = likeReply(reply)

internal fun CommentDetailActivity.unlikeReplyFrom(reply: CommentReply) = unlikeReply(reply)

/**
 * A null permission is passed on unchanged, and handlePermission decides what that means.
 */
internal fun CommentDetailActivity.onPermissionLoaded(permission: GetPermissionByNameResponse?) = handlePermission(permission)

/**
 * Read-only view of autoLoad, so a helper can test the flag but not change it.
 */
internal val CommentDetailActivity.isAutoLoad: Boolean get() = autoLoad

internal val CommentDetailActivity.isFromNotify: Boolean get() = fromNotify

/**
 * TopicReplyClickListener picks like or unlike from this value as it stands when the row is
 * tapped.
 */
internal val CommentReply.isLiked: Boolean get() = liked

internal fun PermissionsViewModel.permissionLiveData() = permissionLive

/**
 * partitionId is passed on as is, null included; TopicReplyClickListener's request sends the
 * topic's partition_id, which is null when there is no topic.
 */
internal fun PermissionsViewModel.loadPermission(identifier: String, partitionId: String?) =
    checkPartitionPermission(identifier, partitionId)

internal fun MoreAdapter.add(data: Any) = loadData(data)

internal fun MoreAdapter.remove(data: Any) = removeData(data)

/** Inserts [data] at [index] (the rows are new, so no diff is run). */
internal fun MoreAdapter.insertAll(index: Int, data: List<Any>, diffCallback: Class<*>) = loadData(index, data)

/** Joining goes the way of a finished login: the coterie is loaded and the screen jumps into it. */
internal fun CoterieDetailActivity.onLoginSucceeded() = enterSpace()

/**
 * This is the same adapter the screen renders, so notify calls made by helpers redraw its rows.
 */
internal fun CoterieDetailActivity.getAdapter(): MoreAdapter = adapter

/**
 * Reads and writes go straight through to hasReply, so a helper that sets this flag changes the
 * screen's own state.
 */
internal var CoterieDetailActivity.hasReplyFlag: Boolean
    get() = hasReply
    set(value) { hasReply = value }

internal var CoterieDetailActivity.toCommentFlag: Boolean
    get() = toComment
    set(value) { toComment = value }

/**
 * Forwards to loadCommentsPage; check hasMoreComments, which reads hasMore, before calling it
 * again.
 */
internal fun CoterieDetailActivity.getComments() = loadCommentsPage()

internal val CoterieDetailActivity.hasMoreComments: Boolean get() = hasMore

internal fun CoterieDetailActivity.updateHeaderTitle() = updateTitle()

/** Opens the punch calendar on the day [date] (yyyy-MM-dd). */
internal fun PunchCalendarActivity.PunchCalendarLauncher.start(activity: Activity?, identifier: String, spaceActivity: SpaceActivity, date: String?) =
    start(activity, identifier, spaceActivity, null, date)

/** Scrolls the detail list to the comment just appended at its end. */
class ScrollToNewCommentRunnable(private val lambda: TopicOperation2EventLambda) : Runnable {
    // Each run builds a new ScrollToLastItemTask for the lambda's activity, so posting this
    // runnable again scrolls the list as it is at that moment.
    override fun run() = ScrollToLastItemTask(lambda.activity).run()
}

/**
 * Sets the dialog's title property, and a null text stays null.
 */
internal fun com.renrorel.german.widget.dialog.AskDialog.title(text: String?) {
    title = text
}

/** The comment [reply] becomes the target of the next quick comment. */
internal fun CoterieDetailActivity.updateCommentsOnReply(reply: CommentReply) {
    // Only stores reply in pendingReply, and a second call overwrites the first.
    pendingReply = reply
}

/**
 * TopicReplyClickListener calls this only when the view model already holds permission data.
 */
internal fun CoterieDetailActivity.handlePermissionResponse(permission: GetPermissionByNameResponse?) = showPermissionResult(permission)

/**
 * TopicReplyClickListener reads this holder's value and sends a permission request when the value
 * is null.
 */
internal fun PermissionsViewModel.getPermissionData() = permission

/** A reply of the topic here is one of its comments. */
internal fun CoterieDetailActivity.deleteReply(reply: CommentReply) = deleteComment(reply)

/**
 * The list form of add, which passes the whole list to loadData.
 */
internal fun MoreAdapter.addAll(data: List<Any>) = loadData(data)
