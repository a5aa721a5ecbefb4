/*
 * Triggers AnnoyingRefresh's simulated downward pull, handing the lifecycle coroutine scope to
 * mockDownMove.
 */
package com.renrorel.german.widget.loading

import androidx.lifecycle.LifecycleCoroutineScope

/** Starts a pull-to-refresh from code, as the user's pull would. */
object LoadingHelper {
    fun startRefreshing(refresh: AnnoyingRefresh, lifecycleScope: LifecycleCoroutineScope) = refresh.mockDownMove(lifecycleScope)
}
