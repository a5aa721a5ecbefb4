/*
 * Builds a three-tab pager of PunchRankFragment pages that differ only by their index; every page
 * gets the same space identifier and activity id as arguments. The tabs take their colours from
 * the cached space when there is one.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.KeyConstants

/**
 * 打卡排行: the members' ranking of a punch activity, by week, by month and in total (one
 * PunchRankFragment a tab).
 */
class PunchRankActivity : AppBaseActivity() {

    private val identifier: String by lazy { intent?.getStringExtra(KeyConstants.identifierKey) ?: "" }

    /**
     * Nullable: a missing or wrong extra leaves the title on its default and gives each page an
     * empty activity id.
     */
    private val spaceActivity: SpaceActivity? by lazy { intent?.getSerializableExtra(SPACE_ACTIVITY) as? SpaceActivity }

    /** The tab titles; a page's index is the "position" its PunchRankFragment ranks by (0 week, 1 month, 2 total). */
    private val tabTitles by lazy {
        listOf(string(R.string.punch_week_rank), string(R.string.punch_month_rank), string(R.string.punch_total_rank))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_rank)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.navigationIcon = svgDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        findViewById<AppCompatTextView>(R.id.midTitle).text = spaceActivity?.title ?: string(R.string.punch_rank_title)

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // A limit of 3 with 3 pages keeps every page's fragment alive, so switching tabs does not
        // rebuild a ranking.
        viewPager.offscreenPageLimit = tabTitles.size
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // FragmentPagerAdapter calls this once per position and reuses the fragment it
                // keeps after that.
                return PunchRankFragment().apply {
                    arguments = Bundle().apply {
                        putString(KeyConstants.identifierKey, identifier)
                        putString(KeyConstants.activityIdKey, spaceActivity?.id ?: "")
                        // Sent as a string: page 0 gives "0" (week) and page 2 gives "2" (total).
                        putString("position", position.toString())
                    }
                }
            }

            override fun getPageTitle(position: Int): CharSequence = tabTitles[position]

            override fun getCount(): Int = tabTitles.size
        }

        val tabLayout = findViewById<SlidingTabLayout>(R.id.tabLayout)
        // Without a cached space the tabs keep their default colours.
        SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.color()?.let {
            tabLayout.setTextSelectColor(it)
            tabLayout.setIndicatorColor(it)
            // The unselected colour is changed only together with the theme colours.
            tabLayout.setTextUnselectColor(color(R.color.colorAssistText))
        }
        // The tabs are built from the adapter's titles, so this comes after the adapter.
        tabLayout.setViewPager(viewPager)
    }

    override fun finish() {
        super.finish()
        // Mirrors the transitions start sets, so the screen leaves to the right.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object {
        private const val SPACE_ACTIVITY = "spaceActivity"

        /**
         * The extras use the same keys the lazy fields read; a blank identifier gives the pages an
         * empty identifier and leaves the tabs without theme colours.
         */
        fun start(activity: Activity, identifier: String, spaceActivity: SpaceActivity) {
            val intent = Intent(activity, PunchRankActivity::class.java)
            intent.putExtra(KeyConstants.identifierKey, identifier)
            intent.putExtra(SPACE_ACTIVITY, spaceActivity)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
}
