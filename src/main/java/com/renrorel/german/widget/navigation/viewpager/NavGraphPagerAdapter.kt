/*
 * Supplies a ViewPager with one NavHostFragment per NavGraph, built from that graph's id and start
 * destination arguments, so the page count equals the list size. After every finishUpdate it runs
 * a condition set by the caller, until that condition first returns true; after that it stops
 * calling it. The setter returns the adapter itself, so it can be chained straight after
 * construction.
 */
package com.renrorel.german.widget.navigation.viewpager

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.navigation.fragment.NavHostFragment
import com.renrorel.german.widget.navigation.NavGraph

/**
 * [FragmentPagerAdapter] implementation that returns a [NavHostFragment] backed by the
 * navigation graph specified.
 */
internal class NavGraphPagerAdapter(
        fm: FragmentManager,
        behavior: Int,
        private val navGraphs: List<NavGraph>
) : FragmentPagerAdapter(fm, behavior) {
    private val fragmentManager: FragmentManager = fm
    /**
     * Defaults to always true, so without a setter call the flag latches on the first
     * finishUpdate.
     */
    private var finishUpdateCondition: () -> Boolean = { true }
    private var updateDone = false

    override fun getItem(position: Int): Fragment {
        return NavHostFragment.create(
                navGraphs[position].id,
                navGraphs[position].startDestinationArgs

        )
    }

    override fun getCount() = navGraphs.size

    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)
        // The condition is checked after each update until it returns true once
        if (!updateDone) {
            updateDone = finishUpdateCondition()
        }
    }

    fun setFinishUpdateCondition(f: () -> Boolean): NavGraphPagerAdapter {
        finishUpdateCondition = f
        return this
    }
}
