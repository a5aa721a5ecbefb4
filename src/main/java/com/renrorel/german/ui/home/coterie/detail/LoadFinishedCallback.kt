package com.renrorel.german.ui.home.coterie.detail

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R

/**
 * Runs when a load ends, whether or not it yielded replies.
 */
internal class LoadFinishedCallback(private val space: String, private val activity: CommentDetailActivity) : () -> Unit {
    override fun invoke() {
        val mRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // Stops the spinner and marks the page load as finished.
        mRefresh.isRefreshing = false
        activity.isLoadingPage = false
    }

}
