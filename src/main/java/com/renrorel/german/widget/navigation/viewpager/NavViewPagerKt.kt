package com.renrorel.german.widget.navigation.viewpager

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.renrorel.german.widget.loading.RefreshCoterieEvent
import com.renrorel.german.widget.navigation.BottomTabSelectListener
import com.renrorel.german.widget.navigation.BottomTabView
import com.renrorel.german.widget.navigation.NavGraph
import org.greenrobot.eventbus.EventBus

/**
 * Sets up the given [ViewPager] with the provided [navGraphs] such that each pager item
 * will be backed by a [NavHostFragment] whose navigation graph is the provided
 * graph.
 *
 * This also sets up a [BottomTabSelectListener] such that ViewPager will automatically
 * display the appropriate [NavHostFragment] as the different tabs are selected.
 * Selecting the first tab while it is already shown posts a [RefreshCoterieEvent].
 */
fun BottomTabView.setupWithViewPager(
    viewPager: ViewPager,
    navGraphs: List<NavGraph>,
    fragmentManager: FragmentActivity,
    getIdentifier: ()->String,
    finishUpdate:()->Boolean
) {
    // Keeps up to four pages on each side alive, so switching tabs does not tear down a graph's
    // back stack.
    viewPager.offscreenPageLimit = 4
    viewPager.adapter = NavGraphPagerAdapter(
        fragmentManager.supportFragmentManager,
        FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,
        navGraphs
    ).setFinishUpdateCondition(finishUpdate)
    setOnBottomTabSelectListener(object : BottomTabSelectListener {
        override fun onTabSelected(index: Int) {
            // Checked before the page changes: only a repeat tap on the first tab while it is
            // already showing posts the refresh event.
            if (index==0&&viewPager.currentItem==0){
                // The identifier is read at tap time, so the event carries the value current then.
                EventBus.getDefault().post(RefreshCoterieEvent(getIdentifier()))
            }

            // No smooth scroll, so tabs far apart switch instantly without paging through those in
            // between.
            viewPager.setCurrentItem(index, false)
        }
    })
}

/**
 * Builds the tag the pager adapter gives to its fragments, combining the pager's view id and the
 * item id, for finding an existing fragment.
 */
internal fun ViewPager.makeFragmentName(itemId: Long) = "android:switcher:$id:$itemId"

/**
 * The tag FragmentPagerAdapter gives the page with item id [id].
 */
fun makeFragmentTag(viewPager: ViewPager, id: Long): String = "android:switcher:${viewPager.id}:$id"
