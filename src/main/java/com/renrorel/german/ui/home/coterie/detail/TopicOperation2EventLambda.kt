/*
 * After a 200 ms pause, updates the coterie detail list for a newly posted comment reply: it drops
 * a trailing empty-comment hint, adds the event's tip outcome to the author's total, appends the
 * reply only when no more comment pages remain, scrolls to it and refreshes the header title.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.R.id as ViewIds
import com.renrorel.german.R
import com.renrorel.german.model.CommentReply
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.widget.TopicDetailRecyclerView
import kotlinx.coroutines.delay

class TopicOperation2EventLambda(
    private val commentReply: CommentReply,
    val activity: CoterieDetailActivity,
    private val event: TopicAction
) {
    suspend fun run() {
        delay(200)
        // 列表末尾是空提示项时先移除
        if (activity.adapter.getData(activity.adapter.itemCount - 1) is CoterieDetailActivity.Companion.EmptyComment) {
            activity.adapter.removeData(activity.adapter.itemCount - 1)
        }
        commentReply.author?.let {
            it.total_tip_outcome += event.outcome
        }
        if (!activity.hasMoreComments) {
            activity.adapter.loadData(commentReply)
        }
        // Posting to the view queues the scroll on the UI thread, so it runs only after this
        // method has finished.
        activity.findViewById<TopicDetailRecyclerView>(ViewIds.recycler_view).post(ScrollToNewCommentRunnable(this))
        activity.updateHeaderTitle()
    }
}
