/*
 * Handles a click on a load-more item of the coterie detail list. After the login, preview and
 * blocked checks, it sets every TitleColor item's title to the loading text and resets the
 * activity's reply and comment flags. It then fetches comments in a coroutine.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.TitleColor
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showToast as toast
import com.werb.library.action.MoreClickListener
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class LoadingClickListener(private val activity: CoterieDetailActivity) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // Each guard returns before the list or the flags change, so a refused click leaves the
        // screen as it was.
        if (redirectToLoginIfNeeded(activity)) return
        if (activity.isPreviewMode()) {
            activity.previewDialog.show(activity.supportFragmentManager, "previewDialog")
            return
        }
        if (activity.coterie?.blocked == true) {
            activity.toast(activity.string(R.string.try_after_unblocked))
            return
        }
        // Show the loading text on the load-more items
        activity.getAdapter().list.filterIsInstance<TitleColor>().forEach {
            it.title = activity.string(R.string.loading)
            activity.getAdapter().notifyItemChanged(position)
        }
        activity.replyId = null
        activity.loadingComments = true
        activity.hasReplyFlag = false
        activity.toCommentFlag = false
        // Runs on the activity's own coroutine scope and waits 300 ms before calling getComments,
        // without blocking the click handler.
        activity.async {
            delay(300)
            activity.getComments()
        }
    }
}
