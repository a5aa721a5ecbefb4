/*
 * Keeps the feed header in step with the pager. Registered as the pager's page-change listener, it
 * expands the app bar with animation when a page outside expandedPositions is selected while the
 * floating sort bar is visible. The set belongs to the caller and is only read here.
 */
package com.renrorel.german.ui.home.coterie.feed.behaviour

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.widget.FloatDESView

/**
 * How a feed pager's header follows its pages: [expandedPositions] are the pages scrolled past the
 * header (the floating sort bar shows for them). Turning to a page that is not among them, while
 * the floating bar shows, opens the header again, so that page starts at its top with its sort bar.
 */
class FeedBehaviour(
    private val expandedPositions: MutableSet<Int>,
    private val appbar: AppBarLayout,
    private val floatDesView: FloatDESView
) : ViewPager.OnPageChangeListener {

    /** Opens the header (with its sort bar) again. */
    fun deploy() {
        appbar.setExpanded(true, true)
    }

    /** A tap on the floating sort bar's blank part opens the header again. */
    fun onTabBlankClick() = deploy()

    override fun onPageSelected(position: Int) {
        // Example: with pages 0 and 2 in the set and the floating bar visible, selecting page 1
        // expands the header and selecting page 2 leaves it collapsed. With the bar hidden, no
        // selection changes anything.
        if (floatDesView.visibility == View.VISIBLE && position !in expandedPositions) {
            deploy()
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}

/** The space preview's name for the same behaviour. */
typealias TabBehaviour = FeedBehaviour
