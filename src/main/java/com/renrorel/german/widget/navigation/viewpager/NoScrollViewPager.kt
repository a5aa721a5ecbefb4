/*
 * A ViewPager that ignores touch and changes page without animation when given a single page
 * index.
 */
package com.renrorel.german.widget.navigation.viewpager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The home screen's tab pager: pages change only through the bottom tabs, never by swiping, and
 * without the sliding animation.
 */
class NoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    /**
     * Both touch hooks return false, so swipes never move pages and touches still reach the page's
     * children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false

    override fun onTouchEvent(ev: MotionEvent): Boolean = false

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item, false)
    }
}
