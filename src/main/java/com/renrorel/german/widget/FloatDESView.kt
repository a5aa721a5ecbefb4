/*
 * Shows a fixed tab strip linked to a ViewPager, next to a sort control that opens a
 * PunchPopWindow list of sort options. setup, or bindPager, must run first. setup stores the
 * pager, labels, listener and sort list, makes defaultSortPos the current option and writes its
 * translation into rankSoft. selectedPos indexes sort, and selectedKey and the rankSoft text are
 * recomputed from it after each change. A popup pick notifies the listener, while a tab change
 * resets the choice to defaultSortPos when labels are set and the pager's tag allows it.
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
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.punch.PopupCallbacks
import com.renrorel.german.widget.punch.PunchPopWindow
import kotlin.jvm.JvmOverloads

class FloatDESView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), TabLayout.OnTabSelectedListener {

    /**
     * With attachToRoot true, inflate returns this view itself, so rootView.findViewById and plain
     * findViewById search the same tree.
     */
    private val rootView = LayoutInflater.from(context).inflate(R.layout.widget_view_float_des, this,true)
    private var viewPager:ViewPager ? = null
    private var labels:MutableList<Label>? = null
    private var listener:OnSortChangeListener? = null
    /**
     * Only updateTabState sets this, and only to 0 or 1, so selecting a later tab keeps the
     * previous value.
     */
    var tabPos = 0
    /**
     * Index into sort for the current option; selectedKey and the rankSoft text are derived from
     * it and must be refreshed whenever it changes.
     */
    var selectedPos = 0
    /**
     * Assigned each time the popup opens and read by its item callback to close it; reading it
     * before the first open throws.
     */
    lateinit var pop: PunchPopWindow
    var defaultSortPos = 0
    var selectedKey = ""
    var sort: MutableList<SortPattern> = mutableListOf()

    var click = true

    private var tabs: MutableList<Tab> = Tab.defaultTabs()

    interface OnSortChangeListener {
        fun onSortChanged(tabs:Boolean)
    }

    init {
        orientation = LinearLayout.HORIZONTAL
        val tabLayout: TabLayout =rootView.findViewById(ViewIds.tabLayout)
        tabLayout.tabMode = TabLayout.MODE_FIXED
        tabLayout.addOnTabSelectedListener(this)
        // These tabs come from Tab.defaultTabs(); setupWithViewPager in setup or bindPager refills
        // the strip from the pager's adapter.
        for (tab in tabs) {
            rootView.findViewById<TabLayout>(ViewIds.tabLayout).apply {
                addTab(newTab().apply {
                    text = tab.name
                })
            }
        }
        findViewById<LinearLayout>(ViewIds.sortLL).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // Order matters: a login redirect comes before the disabled-state toast, and an
                // empty sort list makes the tap do nothing.
                if ((context as AppCompatActivity).redirectToLoginIfNeeded()) return
                if (!click){
                    context.showToast(string(R.string.enter_space_operation_new))
                    return
                }
                if (sort.isEmpty()) return
                pop = PunchPopWindow.show(
                    findViewById<LinearLayout>(ViewIds.sortLL).getActivityFromView(),
                    findViewById(ViewIds.sortLL),
                    getSortArray(),
                    selectedPos,
                    intArrayOf(),
                    intArrayOf(),
                    true
                , object : PopupCallbacks.PunchSortListener {
                    override fun onItemClick(view: View, position: Int) {
                        // Picking the option that is already current only closes the popup and
                        // does not notify the listener.
                        if (selectedPos != position) {
                            selectedPos = position
                            selectedKey = getSortKey()
                            findViewById<AppCompatTextView>(ViewIds.rankSoft).text = getSortText()
                            listener?.onSortChanged(true)
                        }
                        pop.dismiss()
                    }
                })
            }
        })
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab != null)  {
            // The pager's plain tag decides the reset: a missing tag or true resets to
            // defaultSortPos, false keeps the choice; afterwards the tag is set to true, so a
            // stored false spares only one selection.
            updateTabState(tab.position, viewPager?.tag as? Boolean ?: true)
            viewPager?.tag = true
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    fun setup(
        viewPager: ViewPager,
        labels: MutableList<Label>,
        click:Boolean = true,
        listener: OnSortChangeListener,
        defaultSortPos: Int,
        sort: MutableList<SortPattern>
    ) {
        this@FloatDESView.viewPager = viewPager
        this@FloatDESView.labels = labels
        this@FloatDESView.click = click
        this@FloatDESView.listener = listener
        this@FloatDESView.defaultSortPos = defaultSortPos
        this@FloatDESView.sort = sort
        this@FloatDESView.selectedPos = defaultSortPos
        this@FloatDESView.selectedKey = getSortKey()
        findViewById<AppCompatTextView>(ViewIds.rankSoft).text = getSortText()
        rootView.findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(viewPager)
    }

    /**
     * 仅建立 TabLayout 与 ViewPager 的联动（不依赖 Label 列表）。
     */
    fun bindPager(viewPager: ViewPager, listener: OnSortChangeListener) {
        this@FloatDESView.viewPager = viewPager
        this@FloatDESView.listener = listener
        findViewById<AppCompatTextView>(ViewIds.rankSoft).text = getSortText()
        rootView.findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(viewPager)
    }
    private fun updateTabState(position: Int, it: Boolean) {
        // Without labels, which only setup supplies, tab changes leave the sort untouched;
        // bindPager alone never sets them.
        if (labels == null)  return

        if (position == 0) {
            tabPos = 0
        } else if (position == 1) {
            tabPos = 1
        }
        if (it) {
            selectedPos = defaultSortPos
            selectedKey = getSortKey()
        }
        findViewById<AppCompatTextView>(ViewIds.rankSoft).text = getSortText()
    }

    fun selectSort(index: Int, pos: Int) {
        val tab = rootView.findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)
        viewPager?.setTag(R.id.tab_click_by_user, false)
        // Selecting first and assigning pos afterwards means pos wins over any reset that the
        // selection callback applies.
        tab?.select()
        selectedPos = pos
        selectedKey = getSortKey()
        findViewById<AppCompatTextView>(ViewIds.rankSoft).text = getSortText()
    }

    private fun getSortKey(): String {
        // An out-of-range selectedPos yields an empty key; for example, sort of size 2 with
        // selectedPos 2 returns "".
        if (sort.size <= selectedPos) return ""
        return sort.map {
            it.pattern_key
        }[selectedPos]
    }

    private fun getSortText(): String {
        if (sort.size <= selectedPos) return ""
        return sort.map {
            it.translation
        }[selectedPos]
    }

    private fun getSortArray(): Array<String> {
        // The popup gets no options when selectedPos is out of range, even if sort has entries;
        // otherwise it lists every translation in order, so popup positions match sort indices.
        if (sort.size <= selectedPos) return arrayOf()
        return sort.map {
            it.translation
        }.toTypedArray()
    }

    /**
     * Tab 栏空白区域(tabBlankView)的点击事件绑定，点击后的行为由调用方决定。
     */
    fun setOnTabBlankClickListener(onClick: (View) -> Unit) {
        findViewById<View>(ViewIds.tabBlankView).setOnClickListener(onClick)
    }
}
