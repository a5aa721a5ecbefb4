package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.model.CommentReply

class DeleteReplyAction(private val listener: ReplyClickListener, private val comment: CommentReply) : () -> Unit {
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
