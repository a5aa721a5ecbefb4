/*
 * A Runnable holding a position; when run, it finds the recycler view by id and jumps to that
 * position without animation.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.R as ViewIds
import com.renrorel.german.R
import com.renrorel.german.widget.TopicDetailRecyclerView

class ScrollToPositionTask(private val position: Int, private val activity: CoterieDetailActivity) : Runnable {
    override fun run() {
        activity.findViewById<TopicDetailRecyclerView>(ViewIds.id.recycler_view).scrollToPosition(position)
    }
}
