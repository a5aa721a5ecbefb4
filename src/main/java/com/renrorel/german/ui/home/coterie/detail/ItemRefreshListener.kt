/*
 * Handles a tap on a list item. It relabels every TitleColor item as loading, clears the reply
 * anchor and the notification flag, turns auto-loading on, and after a 300 ms delay reloads
 * replies in a coroutine on the activity.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.TitleColor
import com.werb.library.action.MoreClickListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.renrorel.german.model.title

class ItemRefreshListener(private val activity: CommentDetailActivity) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        activity.commentAdapter.list
                .filterIsInstance<TitleColor>()
                .forEach {
                    it.title = activity.string(R.string.loading)
                    // The tapped position is refreshed once for each TitleColor item found, and
                    // not at all when there is none.
                    activity.commentAdapter.notifyItemChanged(position)
                }
        activity.replyIdentifier = null
        activity.autoLoad = true
        activity.fromNotify = false
        activity.launch {
            delay(300)
            activity.loadRepliesFrom()

        }
    }
}
