/*
 * Supplies the two pages of the share pager, each a CoterieQRCodeShareFragment for the activity's
 * identifier, with only position 0 passing true. setPrimaryItem keeps currentFragment pointing at
 * the page on screen. That property is lateinit, so reading it before the pager's first
 * setPrimaryItem call throws.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string

class SharePagerAdapter(private val activity: CoterieQRCodeShareActivity, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Indexed by position, in the same order as the two pages that getCount reports.
     */
    private val titles = arrayOf(
        MyApp.instance.string(R.string.wx_mini_program),
        MyApp.instance.string(R.string.qr_code)
    )
    lateinit var currentFragment: CoterieQRCodeShareFragment

    override fun getItem(position: Int): Fragment {
        return CoterieQRCodeShareFragment.newInstance(position == 0, activity.identifier)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, any: Any) {
        // Replaced each time the pager changes its primary page, before the superclass runs.
        currentFragment = any as CoterieQRCodeShareFragment
        super.setPrimaryItem(container, position, any)
    }

    override fun getCount(): Int {
        return 2
    }
}
