/*
 * A horizontal bar that pairs a fixed-mode TabLayout, bound to a ViewPager, with a sort control
 * that opens a popup of sort patterns. The sort state is selectedPos, an index into sort. sortKey,
 * sortText and sortArray are derived from it on every read, so each change to selectedPos or sort
 * is followed by refreshing selectedKey and the rankSoft label. Tab selections flow through
 * onTabSelected, which may reset the sort to defaultSortPos.
 */
package com.renrorel.german.widget

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renrorel.german.R
import com.renrorel.german.common.ext.getActivityFromView
import com.renrorel.german.extension.string
import com.renrorel.german.model.Label
import com.renrorel.german.model.vo.Tab
import com.renrorel.german.ui.home.config.vo.SortPattern
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.widget.punch.CustomPopWindow
import com.renrorel.german.widget.punch.PopupCallbacks

class DESView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr), TabLayout.OnTabSelectedListener {

    /**
     * Notified with true when the user picks a different sort entry in the popup.
     */
    interface SortChangeListener {
        fun onSortChanged(qureySearch: Boolean)
    }

    private val rootView = LayoutInflater.from(context)
        .inflate(R.layout.widget_view_des, this, true)
    lateinit var pop: CustomPopWindow
    var tabPos = 0
    var selectedPos = 0
    var defaultSortPos = 0
    var selectedKey = ""
    var sort: List<SortPattern> = arrayListOf()
    /**
     * When false, tapping the sort control only shows a toast.
     */
    var click: Boolean = true
    private var viewPager: ViewPager? = null
    private var labels: List<Label>? = null
    private var tabs: List<Tab> = Tab.getTabs()
    private var listener: SortChangeListener? = null

    init {
        orientation = HORIZONTAL
        findViewById<TabLayout>(ViewIds.tabLayout).apply {
            this.tabMode = TabLayout.MODE_FIXED
            addOnTabSelectedListener(this@DESView)
            tabs.forEach {
                addTab(newTab().apply {
                    text = it.name
                })
            }
        }

        // The guards run in order: login redirect, then the click flag, then an empty sort list;
        // the popup opens only after all three pass.
        findViewById<LinearLayout>(ViewIds.sortLL).setOnClickListener {
            // This relies on the view's context being an AppCompatActivity, since the cast throws
            // otherwise.
            if (redirectToLoginIfNeeded(context as AppCompatActivity)) {
                return@setOnClickListener
            }
            if (!click) {
                ToastUtils.show(context, string(R.string.enter_space_operation_new))
                return@setOnClickListener
            }

            if (sort.isEmpty()) {
                return@setOnClickListener
            }

            // The returned window is assigned to pop before any item can be tapped, so the
            // callback's dismiss call finds it set.
            pop = CustomPopWindow.showDefault(
                findViewById<LinearLayout>(
                    ViewIds.sortLL
                ).getActivityFromView(),
                findViewById<LinearLayout>(ViewIds.sortLL),
                sortArray,
                selectedPos,
                intArrayOf(),
                intArrayOf(),
                true,
                object : PopupCallbacks.PunchSortListener {

                    override fun onItemClick(
                        view: View,
                        position: Int
                    ) {

                        // Choosing the current entry notifies nothing, and the popup is dismissed
                        // either way.
                        if (selectedPos != position) {
                            selectedPos = position
                            selectedKey = sortKey
                            findViewById<AppCompatTextView>(ViewIds.rankSoft).text = sortText
                            listener?.onSortChanged(true)
                        }

                        pop.dissmiss()
                    }
                })
        }
    }

    fun setupWithLabels(
        viewPager: ViewPager,
        labels: List<Label>,
        click: Boolean = true,
        listener: SortChangeListener,
        position: Int,
        sort: List<SortPattern>
    ) {
        this.viewPager = viewPager
        // A non-null labels list is what lets tab changes reset the sort in applyTabPosition.
        this.labels = labels
        this.click = click
        this.listener = listener
        defaultSortPos = position
        // sort and selectedPos must be set before selectedKey and the label, because sortKey and
        // sortText read both. For example, position 1 with three patterns picks the second
        // pattern's key and translation.
        this.sort = sort
        selectedPos = position
        selectedKey = sortKey
        findViewById<AppCompatTextView>(ViewIds.rankSoft).text = sortText
        val tabLayout = rootView.findViewById<TabLayout>(ViewIds.tabLayout)
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * This leaves labels null, so tab changes never reset the sort, and it keeps whatever sort and
     * selectedPos were already set.
     */
    fun setupWithListener(viewPager: ViewPager, listener: SortChangeListener) {
        this.viewPager = viewPager
        this.listener = listener
        findViewById<AppCompatTextView>(ViewIds.rankSoft).text = sortText
        val tabLayout = rootView.findViewById<TabLayout>(ViewIds.tabLayout)
        tabLayout.setupWithViewPager(viewPager)
    }

    private fun applyTabPosition(position: Int, shouldKillData: Boolean) {
        if (labels == null) return

        when (position) {
            0 -> tabPos = 0
            1 -> tabPos = 1
        }

        // When true, the sort falls back to defaultSortPos; either way the label is refreshed.
        if (shouldKillData) {

            selectedPos = defaultSortPos
            selectedKey = sortKey
        }
        findViewById<AppCompatTextView>(ViewIds.rankSoft).text = sortText
    }

    /**
     * @param index The tab that need select
     * @param position :sort
     */
    fun selectTab(index: Int, position: Int) {
        val tab = rootView.findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(index)
        viewPager?.setTag(R.id.tab_click_by_user, false)
        tab?.select()

        // This is assigned after the tab is selected, so this sort position overrides any reset
        // that onTabSelected made during select().
        selectedPos = position
        selectedKey = sortKey
        findViewById<AppCompatTextView>(ViewIds.rankSoft).text = sortText
    }

    private val sortKey
        get() = run {
            // Any selectedPos at or past the end yields an empty key, for example three patterns
            // with selectedPos 3.
            if (sort.size <= selectedPos) {
                ""
            } else {
                sort.map { it.pattern_key }[selectedPos]
            }
        }

    private val sortText
        get() = run {
            if (sort.size <= selectedPos) {
                ""
            } else {
                sort.map { it.translation }[selectedPos]
            }
        }

    private val sortArray: Array<String>
        get() = run {
            // This returns no entries when selectedPos is out of range, even if sort is not empty;
            // otherwise it returns every translation in order.
            if (sort.size <= selectedPos) {
                arrayOf()
            } else {
                sort.map { it.translation }.toTypedArray()
            }
        }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab != null) {
            // The reset flag comes from the ViewPager's plain tag and counts as true unless that
            // tag holds false. The tag is then set to true for later selections.
            applyTabPosition(
                tab.position,
                viewPager?.tag as? Boolean ?: true
            )
            viewPager?.tag = true
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }
}
