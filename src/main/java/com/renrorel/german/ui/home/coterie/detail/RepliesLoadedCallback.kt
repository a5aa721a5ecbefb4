/*
 * Applies a loaded page of replies to the comment detail activity and its comment adapter. Opened
 * from a notification, it appends the activity's more item and single reply and disables
 * pull-to-refresh. Otherwise new replies go first or last, depending on replyIdentifier.
 */
package com.renrorel.german.ui.home.coterie.detail

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.api.response.RepliesResponse
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.TitleColor
import com.renrorel.german.widget.diff.CommentReplyDiffCallback
import com.renrorel.german.ui.base.meta
import com.renrorel.german.ui.editor.items

internal class RepliesLoadedCallback(private val space: String, private val activity: CommentDetailActivity) : (RepliesResponse) -> Unit {
    override fun invoke(result: RepliesResponse) {
        activity.autoLoadMore = result.meta.more
        // The more item is appended only when this load was not triggered by auto loading.
        if (!activity.isAutoLoad && activity.isFromNotify) activity.moreItem?.let { activity.commentAdapter.add(it) }
        if (activity.isFromNotify) {
            activity.reply?.let {
                activity.commentAdapter.add(it)
                val mRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
                mRefresh.isEnabled = false
            }
        }
        // Clears old titles and replies so the fresh page replaces them rather than duplicating.
        if (!activity.isFromNotify && activity.replyIdentifier == null && activity.moreItem != null) {
            activity.commentAdapter.items.filterIsInstance<TitleColor>().forEach { activity.commentAdapter.remove(it) }
            activity.commentAdapter.items.filterIsInstance<CommentReply>().forEach { activity.commentAdapter.remove(it) }
        }
        if (result.replies.isNotEmpty()) {
            if (activity.replyIdentifier == null) {
                activity.commentAdapter.insertAll(0, result.replies, CommentReplyDiffCallback::class.java)
            } else {
                activity.commentAdapter.addAll(result.replies)
            }
            // Keeps the last reply's id, e.g. ids 5, 7, 9 give 9; an empty page leaves identifier
            // unchanged.
            activity.identifier = result.replies[result.replies.size - 1].id
        }
    }

}
