/*
 * Wraps a reply delete as a no-argument function object, so it can be passed wherever a () -> Unit
 * callback is expected.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.model.CommentReply

class ConfirmDeleteReplyAction(private val listener: TopicReplyClickListener, private val comment: CommentReply) : () -> Unit {
    override fun invoke() {
        confirmDelete()
    }

    /**
     * Runs only after the user confirms in the delete dialog, so the delete itself happens in the
     * activity.
     */
    fun confirmDelete() {
        listener.activity.deleteReply(comment)
    }

}
