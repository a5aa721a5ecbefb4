/*
 * A no-argument callback that, when invoked, rebinds the held reply on the activity and refreshes
 * its input bar and permission observation inside a coroutine launched from the activity.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.model.CommentReply
import kotlinx.coroutines.launch

class ApplyReplyAction(private val reply: CommentReply, private val activity: CommentDetailActivity) : () -> Unit {
    override fun invoke() {
        applyReply()
    }

    private fun applyReply() {
  activity.launch {

                activity.bindComment(reply)
                activity.setupInputBar()
                activity.observePermissions()


        }
    }


}
