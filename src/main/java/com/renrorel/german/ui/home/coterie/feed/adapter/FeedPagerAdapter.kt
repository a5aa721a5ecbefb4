/*
 * Builds one TopicsFragment of type FEED per tab for a state-saving fragment pager, and titles
 * each page with its tab name. The tab list sets the page count, and each page receives the shared
 * FeedPageParam with its own tabPos. The adapter keeps the fragment the pager last marked as
 * primary, and the three current-fragment accessors return it. It stays null until the pager first
 * calls setPrimaryItem.
 */
package com.renrorel.german.ui.home.coterie.feed.adapter

import android.os.Parcelable
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.renrorel.german.model.po.FeedPageParam
import com.renrorel.german.model.vo.Tab
import com.renrorel.german.ui.home.coterie.feed.topic.TopicPageType
import com.renrorel.german.ui.home.coterie.feed.topic.TopicsFragment

class FeedPagerAdapter(
    fm: FragmentManager,
    private val tabs: List<Tab>,
    private val feedPageParam: FeedPageParam
) : FragmentStatePagerAdapter(fm) {

    private var mCurrentPrimaryItem: Fragment? = null
    val primaryFragment: Fragment?
        get() = mCurrentPrimaryItem

    /** The page the pager shows, under the names its callers use. */
    fun getCurrentFragment(): Fragment? = primaryFragment

    fun currentFragment(): Fragment? = primaryFragment

    /**
     * The property is renamed on the JVM because its default getter name, getCurrentFragment,
     * would clash with the function of that name above.
     */
    @get:JvmName("currentFragmentValue")
    val currentFragment: Fragment? get() = primaryFragment

    override fun getItem(position: Int): Fragment {
        // tabPos is set on the result of copy() and not on the shared feedPageParam, so the page
        // at position 2 gets tabPos = 2.
        val param = feedPageParam.copy()
        param.tabPos = position
        return TopicsFragment.newInstance(
            TopicPageType.FEED,
            param
        )
    }

    override fun getCount(): Int = tabs.size

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        if (mCurrentPrimaryItem != item) {
            mCurrentPrimaryItem = item as Fragment
        }
        super.setPrimaryItem(container, position, item)
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        // Any exception thrown while restoring saved pages is printed and dropped here. It does
        // not reach the caller.
        try {
            super.restoreState(state, loader)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabs[position].name
    }
}
