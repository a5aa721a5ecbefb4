/*
 * A Runnable that finds the recycler view by id when run and smoothly scrolls to the adapter's
 * last index, for example 9 for 10 items.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.R as ViewIds
import com.renrorel.german.R
import com.renrorel.german.widget.TopicDetailRecyclerView

class ScrollToLastItemTask(private val activity: CoterieDetailActivity) : Runnable {
    override fun run() {
        activity.findViewById<TopicDetailRecyclerView>(ViewIds.id.recycler_view)
            .smoothScrollToPosition(activity.getAdapter().list.size - 1)
    }
}
