/*
 * Calls the subclass's lazyLoad once, and only after the host activity is created and the fragment
 * is marked visible to the user. Visibility hint changes are checked after a 500 ms delay through
 * a Handler, while onActivityCreated checks at once. setHasLoaded(false) lets a later check load
 * again.
 */
package com.renrorel.german.ui.home.coterie.feed.topic

import android.os.Bundle
import android.os.Handler
import com.renrorel.german.ui.base.AppBaseFragment

/**
 * view pager 的懒加载
 * 理论上，当OnPageSelected处调用了 childFragment.setUserVisibleHint(true) ，就可以在 setUserVisibleHint 的回调方法中拿到状态
 * 为了防止极端情况下 setUserVisibleHint 被先调用，这里加了一个 Activity 的 onCreate 之后的状态变量
 */
abstract class LazyLoadFragment: AppBaseFragment() {

    private var isActivityCreated = false
    private var hasLoaded = false

    private val handler = Handler()

    fun setHasLoaded(hasLoaded: Boolean) {
        this.hasLoaded = hasLoaded
    }

    abstract fun lazyLoad()

    /** Whether the list may load a next page, from the last page's "more" flag. */
    protected fun onLoadMoreFlag(more: Boolean) {
        pullEnabled = more
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        isActivityCreated = true
        tryLoadOnVisible()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        scheduleVisibilityCheck()
    }

    private fun tryLoadOnVisible(): Boolean = checkLoadState(false)

    private fun checkLoadState(force: Boolean): Boolean {
        // tryLoadOnVisible always passes force = false, so lazyLoad runs at most once until
        // setHasLoaded(false) clears the flag.
        return if (userVisibleHint && isActivityCreated && (!hasLoaded || force)) {
            lazyLoad()
            hasLoaded = true
            true
        } else {
            false
        }
    }

    private fun scheduleVisibilityCheck() {
        // The pending check is removed first, so several hint changes within 500 ms lead to a
        // single check, run 500 ms after the last change.
        handler.removeCallbacks(visibilityCheckRunnable)
        handler.postDelayed(visibilityCheckRunnable, 500)
    }

    private val visibilityCheckRunnable = Runnable {
        tryLoadOnVisible()
    }

}
