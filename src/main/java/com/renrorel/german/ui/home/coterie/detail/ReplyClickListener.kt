/*
 * Routes clicks inside a reply row by the clicked view's id, reading the reply from the view's
 * tag. Delete asks for confirmation first. The like area toggles the like state in the adapter and
 * then calls the activity. Any other view selects the reply and continues once permissions are
 * known.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.extension.like
import com.renrorel.german.extension.unLike
import com.renrorel.german.model.CommentReply
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener

class ReplyClickListener(private val activity: CommentDetailActivity) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // The cast fails if the clicked view carries no tag or a tag of another type.
        val reply = view.tag as CommentReply
        when (view.id) {
            R.id.delete -> {
                activity.supportFragmentManager.let {
                    AskDialog.newInstance().let { askDialog ->
                        askDialog.title = activity.string(R.string.confirm_delete_reply)
                        askDialog.sureClick {
                            // Deletion runs only when the dialog's confirm action is taken.
                            activity.deleteReplyFrom(reply)
                        }
                        askDialog.show(it, AskDialog::class.java.simpleName)
                    }
                }

            }
            R.id.likeImageLayout -> {
                if (reply.isLiked) {
                    // The local state is flipped and the row refreshed before the activity call,
                    // so the UI does not wait for it.
                    activity.commentAdapter.notifyItemChanged(position, reply.unLike())
                    activity.unlikeReplyFrom(reply)
                } else {
                    activity.commentAdapter.notifyItemChanged(position, reply.like())
                    activity.likeReplyFrom(reply)
                }
            }
            else -> {
                activity.reply = reply
                // Cached permission data is used directly if present. Otherwise it is loaded using
                // the identifier and the comment topic's partition id.
                activity.permissionsViewModel
                        .permissionLiveData().value?.apply { activity.onPermissionLoaded(this) }
                        ?: activity.permissionsViewModel
                                .loadPermission(activity.identifier, activity.comment?.topic?.partition_id)
            }

        }
    }
}
