/*
 * Takes a reply and, in a coroutine on the activity, makes it the current comment and rebinds the
 * screen around it.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.model.CommentReply
import kotlinx.coroutines.launch

class PostReplyAction(private val activity: CommentDetailActivity) : (CommentReply) -> Unit {
    override fun invoke(reply: CommentReply) {
        postReply(reply)
    }

    private  fun postReply(reply: CommentReply) {
        activity.launch {
            // Read before the assignment below, since afterwards activity.comment is the reply
            // itself and its old topic would be lost.
            reply.topic = activity.comment?.topic
            activity.comment = reply
            activity.bindComment(reply)
            activity.setupInputBar()
            activity.observePermissions()


        }
    }

}
