/*
 * Routes taps on a topic's reply rows in CoterieDetailActivity by the id of the tapped view. A tap
 * can open the reply's detail screen, make the reply the quick-comment target, toggle its like, or
 * ask to confirm its deletion. Gating checks run first, in a fixed order, and each one ends the
 * tap early. The listener reads everything through the activity (adapter, view models, cache key,
 * topic), so it keeps no state of its own.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.view.View
import com.renrorel.german.SingleCoterieCache as CoterieDetailCache
import com.renrorel.german.R
import com.renrorel.german.extension.string as getStringRes
import com.renrorel.german.extension.like
import com.renrorel.german.extension.unLike
import com.renrorel.german.model.CommentReply
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener

/**
 * Handles clicks on reply rows. An open keyboard, preview mode, a blocked space or an expired
 * membership each stop the click before any row action runs.
 */
class TopicReplyClickListener(val activity: CoterieDetailActivity) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // When hideSoftInput returns true the tap ends here, so a tap made while the keyboard is
        // up does not also act on the row.
        if (activity.hideSoftInput()) {
            return
        }
        if (activity.isPreviewMode) {
            val fragmentManager = activity.supportFragmentManager
            // In preview mode every reply tap shows the vote dialog instead, whichever view was
            // tapped.
            activity.voteDialog.show(fragmentManager, "previewDialog")
            return
        }

        // A cache miss skips both checks, and the click goes ahead.
        CoterieDetailCache.getCoterie(activity.identifier)?.let {
            if (it.space?.blocked == true) {
                ToastUtils.show(activity, activity.getStringRes(R.string.try_after_unblocked))
                return
            }
            it.me?.let { me ->
                if (me.expired) {
                    ToastUtils.show(activity, activity.getStringRes(R.string.try_after_renew_pay))
                    return
                }
            }
        }

        // Each clickable view must carry its CommentReply as its tag, otherwise this cast throws.
        val replyComment = view.getTag() as CommentReply

        when (view.id) {
            R.id.commentTipLL,
            R.id.replyLayout -> {
                // A null coterie makes this click do nothing, because the launch needs its
                // identifier.
                activity.coterie?.let { coterie ->
                    replyComment.topic = activity.topic
                    // The reply carries the current topic into CommentDetailActivity, which is why
                    // topic is set on it just before the launch.
                    CommentDetailActivity.launch(
                        activity, replyComment, coterie.identifier
                    )
                }
            }
            R.id.contentLayout,
            R.id.parentLayout -> {
                activity.updateCommentsOnReply(replyComment)
                // Cached permission data is applied straight away. Without it a request is sent,
                // and the reply is handled when that request answers.
                activity.permissionsViewModel.getPermissionData().value?.let {
                    activity.handlePermissionResponse(it)
                } ?: activity.permissionsViewModel.requestPermission(
                    activity.identifier,
                    activity.topic?.partition_id
                )
            }
            R.id.likeImageLayout -> {
                // The row is redrawn first with the like or unlike payload, so the UI updates
                // before the network call is made.
                if (replyComment.isLiked) {
                    activity.adapter.notifyItemChanged(position, replyComment.unLike())
                    activity.unlikeComment(replyComment)
                } else {
                    activity.adapter.notifyItemChanged(position, replyComment.like())
                    activity.likeComment(replyComment)
                }
            }
            R.id.delete -> {
                val fragmentManager = activity.supportFragmentManager
                // A new dialog is built for each tap, and ConfirmDeleteReplyAction gets this
                // listener and the reply, so the delete acts on the row that was tapped.
                val dialog = AskDialog.create()
                dialog.title(activity.getStringRes(R.string.confirm_delete_reply))
                // Deleting needs a confirmation first.
                dialog.sureClick(onClick = ConfirmDeleteReplyAction(this, replyComment))
                // The dialog class's simple name is used as the fragment tag.
                dialog.show(fragmentManager, AskDialog::class.java.simpleName)
            }
        }
    }
}
