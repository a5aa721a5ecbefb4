/*
 * Hosts a two-page pager of ExpRankFragment instances under a sliding tab strip, one page per
 * entry of tabTitles. The coterie identifier comes in through the arguments set by newInstance and
 * is passed on to each page, together with that page's tab title under "name". The adapter is
 * assigned before setViewPager runs, so the tab strip can build its tabs from the adapter's page
 * titles.
 */
package com.renrorel.german.ui.home.coterie.grades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.ui.base.AppBaseFragment

/**
 * 本周排行，累计排行
 */
class ExpRankWrapFragment : AppBaseFragment() {
    /**
     * Adapter positions index straight into this list, so its size has to match the count returned
     * by getCount.
     */
    val tabTitles = listOf(string(R.string.punch_week_rank), string(R.string.punch_total_rank))
    /**
     * Falls back to an empty string when there are no arguments or no "identifier" key; read
     * lazily, so the arguments are already attached.
     */
    private val identifier by lazy { arguments?.getString("identifier") ?: "" }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        return inflater.inflate(R.layout.widget_view_tab_and_viewpager, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundColor(color(R.color.colorWindowBg))
        requireView().findViewById<LinearLayout>(R.id.tab_background).setBackgroundColor(color(R.color.colorWindowBg))
        // Deferred with post so the 35dp height is applied on a later message-queue turn, after
        // this setup code has finished.
        requireView().findViewById<FrameLayout>(R.id.tabLayoutWrap).post {
            requireView().findViewById<FrameLayout>(R.id.tabLayoutWrap).layoutParams.height = dp2px(35f)
        }

        // Pages use the child fragment manager, so they are owned by this fragment; a new
        // ExpRankFragment is built only when the adapter asks for a position it has no fragment
        // for.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = object : FragmentPagerAdapter(this.childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return ExpRankFragment().apply {
                    this.arguments = Bundle().apply {
                        this.putString("identifier", identifier)
                        this.putString("name", tabTitles[position])
                    }
                }
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return tabTitles[position]
            }

            override fun getCount(): Int {
                // Fixed at two, matching the two entries of tabTitles.
                return 2
            }
        }

        // Theming runs only when the coterie is cached; otherwise the tab strip keeps its layout
        // defaults. The selected text takes the space theme color, or colorTitleTextLevel2 when
        // space or theme_color is null.
        SingleCoterieCache.instance.getCoterie(identifier)?.let {
            requireView().findViewById<SlidingTabLayout>(R.id.tabLayout).setTextSelectColor(it.space?.theme_color?.color() ?: color(R.color.colorTitleTextLevel2))
            requireView().findViewById<SlidingTabLayout>(R.id.tabLayout).setIndicatorColor(color(R.color.colorWindowBg))
            requireView().findViewById<SlidingTabLayout>(R.id.tabLayout).setTextUnselectColor(color(R.color.colorAssistText))
            requireView().findViewById<View>(R.id.slide).setBackgroundColor(color(R.color.colorWindowGreyBg))
        }

        requireView().findViewById<SlidingTabLayout>(R.id.tabLayout).setViewPager(requireView().findViewById(R.id.viewPager))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Creates the fragment with the identifier that onViewCreated later reads through the lazy
         * property.
         */
        fun newInstance(identifier: String) = ExpRankWrapFragment().apply {
            this.arguments = Bundle().apply {
                this.putString("identifier", identifier)
            }
        }
    }
}
