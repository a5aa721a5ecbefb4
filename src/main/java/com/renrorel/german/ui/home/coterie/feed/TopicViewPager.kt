/*
 * A ViewPager whose touch handling can be switched off: with canScroll false it neither intercepts
 * nor consumes touches, while setCurrentItem still changes pages.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The pager of a space's topic lists (one page a label). A preview that shows only part of the
 * space turns swiping off with [setCanScroll]; the tabs still change pages.
 */
class TopicViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var canScroll = true

    fun setCanScroll(canScroll: Boolean) {
        this.canScroll = canScroll
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // With canScroll false the super call is skipped, so the pager never starts tracking a
        // drag.
        return canScroll && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return canScroll && super.onTouchEvent(ev)
    }
}
