/*
 * A FragmentPagerAdapter over fixed lists; the page count comes from fragments alone.
 */
package com.renrorel.german.ui.common

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages of given fragments under given tab titles (profile and "my topics" tabs).
 */
class TabPagerAdapter(
    private val fragments: List<Fragment>,
    private val titles: List<String>,
    fm: FragmentManager
) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    /**
     * There may be fewer titles than fragments: a page past the end of titles gets a null title
     * instead of an exception.
     */
    override fun getPageTitle(position: Int): CharSequence? = titles.getOrNull(position)
}
