/*
 * A Runnable that finds the recycler view by id when run and jumps, without animation, to the
 * position given at construction.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.R as ViewIds
import com.renrorel.german.R
import com.renrorel.german.widget.TopicDetailRecyclerView

class ScrollToPositionTask2(private val position: Int, private val activity: CoterieDetailActivity) : Runnable {
    override fun run() {
        activity.findViewById<TopicDetailRecyclerView>(ViewIds.id.recycler_view).scrollToPosition(position)
    }
}
