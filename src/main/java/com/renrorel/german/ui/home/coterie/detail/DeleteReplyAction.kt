/*
 * Runs once a reply is deleted. It shows a success toast, removes the reply from the adapter,
 * drops matching replies from the current comment and decrements its reply count. It then posts a
 * DELETE_REPLY event on the default EventBus carrying the updated comment and the deleted reply.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.CommentReply
import com.renrorel.german.ui.home.coterie.CommentReplyEvent
import com.renrorel.german.ui.home.coterie.ReplyAndCommentOperation
import com.renrorel.german.utils.ToastUtils
import org.greenrobot.eventbus.EventBus
import com.renrorel.german.ui.home.coterie.feed.repliesCount

class DeleteReplyAction(private val re: CommentReply, private val space: String?, private val activity: CommentDetailActivity, private val reply: CommentReply) : () -> Unit {
    override fun invoke() {
                        ToastUtils.show(activity, activity.string(R.string.delete_success))
                        activity.commentAdapter.removeData(reply)
                        // When comment is null, nothing in this block runs, so neither the count
                        // change nor the event happens.
                        activity.comment?.apply {
                            // Matches are collected by filter first and removed afterwards, so the
                            // list is not changed while it is iterated. Every reply with re's id
                            // is removed.
                            replies.filter { it.id == re.id }.forEach { this.replies.remove(it) }
                            repliesCount -= 1
                            EventBus.getDefault().post(
                                    CommentReplyEvent(this,
                                            ReplyAndCommentOperation.DELETE_REPLY,
                                            re
                                    )
                            )
                        }
    }

}
