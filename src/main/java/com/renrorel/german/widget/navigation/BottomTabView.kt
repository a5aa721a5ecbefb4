/*
 * Hosts five fixed tabs (home, course, message, goods, settings) from an inflated layout. It keeps
 * them in tabItems in that order, so a list index is a tab index, and it wires each click to
 * selectTab. selectTab selects the tab at that index, unselects every other tab, records
 * selectedItem and notifies the listener. layoutCourseTab and layoutGoodsTab relink the
 * ConstraintLayout neighbours around the course or goods tab and toggle its visibility. setIMBadge
 * shows a message count with a different badge style for one character and for more.
 */
package com.renrorel.german.widget.navigation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.isVisibility as setVisibleAnim

/**
 * 有几个固定tab，首页，课程，消息，市场，设置，课程和市场tab是通过可见性来隐藏控制的
 *
 */
class BottomTabView : FrameLayout, BottomTabSelectHost {

    /**
     * Starts at 0 to match the home tab, which the constructors create as selected. The
     * constructors never call selectTab, so the listener is not told about this initial state.
     */
    var selectedItem = 0
    private var listener: BottomTabSelectListener? = null

    private val tabItems = mutableListOf<BottomTabItemView>()

    /**
     * Goes through ListenerBinder to setListener and replaces any earlier listener.
     */
    fun setOnBottomTabSelectListener(l: BottomTabSelectListener) {
        BottomTabSelectHost.ListenerBinder.bindListener(this, l)
    }

    fun getListener(): BottomTabSelectListener? = listener

    override fun setListener(listener: BottomTabSelectListener?) {
        this.listener = listener
    }

    /**
     * The order of the tabItems.add calls fixes the indices 0 to 4, which selectTab(1) and
     * selectTab(3) rely on. All three constructors must keep the same order.
     */
    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.layout_bottom_tab_view, this)
        findViewById<BottomTabItemView>(R.id.tabHome).apply {
            // Only the home tab starts selected; the other four start unselected.
            setContent(R.drawable.svg_home_tab, string(R.string.home_page), true)
            tabItems.add(this)
        }
        findViewById<BottomTabItemView>(R.id.tabCourse).apply {
            setContent(R.drawable.svg_home_course, string(R.string.course), false)
            tabItems.add(this)
        }
        findViewById<BottomTabItemView>(R.id.tabIM).apply {
            setContent(R.drawable.svg_home_msg_replace, string(R.string.home_message), false)
            tabItems.add(this)
        }
        findViewById<BottomTabItemView>(R.id.tabGoods).apply {
            setContent(R.drawable.svg_home_goods, string(R.string.goods), false)
            tabItems.add(this)
        }
        findViewById<BottomTabItemView>(R.id.tabSetting).apply {
            setContent(R.drawable.svg_home_user, string(R.string.me), false)
            tabItems.add(this)
        }
        // Must run after all five tabs are added, because each click handler captures its list
        // index.
        bindTabClicks()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.layout_bottom_tab_view, this)
        findViewById<BottomTabItemView>(R.id.tabHome).apply {
            setContent(R.drawable.svg_home_tab, string(R.string.home_page), true)
            tabItems.add(this)
        }
        findViewById<BottomTabItemView>(R.id.tabCourse).apply {
            setContent(R.drawable.svg_home_course, string(R.string.course), false)
            tabItems.add(this)
        }
        findViewById<BottomTabItemView>(R.id.tabIM).apply {
            setContent(R.drawable.svg_home_msg_replace, string(R.string.home_message), false)
            tabItems.add(this)
        }
        findViewById<BottomTabItemView>(R.id.tabGoods).apply {
            setContent(R.drawable.svg_home_goods, string(R.string.goods), false)
            tabItems.add(this)
        }
        findViewById<BottomTabItemView>(R.id.tabSetting).apply {
            setContent(R.drawable.svg_home_user, string(R.string.me), false)
            tabItems.add(this)
        }
        bindTabClicks()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        View.inflate(context, R.layout.layout_bottom_tab_view, this)
        findViewById<BottomTabItemView>(R.id.tabHome).apply {
            setContent(R.drawable.svg_home_tab, string(R.string.home_page), true)
            tabItems.add(this)
        }
        findViewById<BottomTabItemView>(R.id.tabCourse).apply {
            setContent(R.drawable.svg_home_course, string(R.string.course), false)
            tabItems.add(this)
        }
        findViewById<BottomTabItemView>(R.id.tabIM).apply {
            setContent(R.drawable.svg_home_msg_replace, string(R.string.home_message), false)
            tabItems.add(this)
        }
        findViewById<BottomTabItemView>(R.id.tabGoods).apply {
            setContent(R.drawable.svg_home_goods, string(R.string.goods), false)
            tabItems.add(this)
        }
        findViewById<BottomTabItemView>(R.id.tabSetting).apply {
            setContent(R.drawable.svg_home_user, string(R.string.me), false)
            tabItems.add(this)
        }
        bindTabClicks()
    }


    /**
     * Clicking a tab that is already selected still calls selectTab, so the listener is notified
     * again.
     */
    private fun bindTabClicks() {
        tabItems.forEachIndexed { index, tabView ->
            tabView.setOnClickListener {
                selectTab(index)
            }
        }
    }

    /**
     * @param visible 课程tab是否可见
     */
    fun layoutCourseTab(visible: Boolean, animate: Boolean) {
        // Cloning the current constraints of the container keeps every other link; only the two
        // links set below change.
        val set = ConstraintSet()
        set.clone(findViewById<ConstraintLayout>(R.id.linear))
        // Shown: home, course and message are linked in sequence. Hidden: home's end links
        // straight to the message tab's start and back, so the chain closes the gap.
        if (visible) {
            set.connect(
                findViewById<BottomTabItemView>(R.id.tabHome).id,
                ConstraintSet.END,
                findViewById<BottomTabItemView>(R.id.tabCourse).id,
                ConstraintSet.START
            )
            set.connect(
                findViewById<BottomTabItemView>(R.id.tabIM).id,
                ConstraintSet.START,
                findViewById<BottomTabItemView>(R.id.tabCourse).id,
                ConstraintSet.END
            )
        } else {
            set.connect(
                findViewById<BottomTabItemView>(R.id.tabHome).id,
                ConstraintSet.END,
                findViewById<BottomTabItemView>(R.id.tabIM).id,
                ConstraintSet.START
            )
            set.connect(
                findViewById<BottomTabItemView>(R.id.tabIM).id,
                ConstraintSet.START,
                findViewById<BottomTabItemView>(R.id.tabHome).id,
                ConstraintSet.END
            )
        }
        set.applyTo(findViewById<ConstraintLayout>(R.id.linear))

        // setVisibleAnim and setVisible are the same isVisibility extension imported under two
        // names.
        findViewById<BottomTabItemView>(R.id.tabCourse).setVisibleAnim(visible)

        // The animate flag only decides whether the newly shown course tab (index 1) is selected.
        // Hiding the tab does not change the selection.
        if (visible && animate) {
            selectTab(1)
        }
    }

    /**
     * @param visible 市场tab是否可见
     */
    fun layoutGoodsTab(visible: Boolean, animate: Boolean) {
        val set = ConstraintSet()
        set.clone(findViewById<ConstraintLayout>(R.id.linear))
        // Same pattern as the course tab, with message, goods and settings as the neighbours.
        if (visible) {
            set.connect(
                findViewById<BottomTabItemView>(R.id.tabIM).id,
                ConstraintSet.END,
                findViewById<BottomTabItemView>(R.id.tabGoods).id,
                ConstraintSet.START
            )
            set.connect(
                findViewById<BottomTabItemView>(R.id.tabSetting).id,
                ConstraintSet.START,
                findViewById<BottomTabItemView>(R.id.tabGoods).id,
                ConstraintSet.END
            )
        } else {
            set.connect(
                findViewById<BottomTabItemView>(R.id.tabIM).id,
                ConstraintSet.END,
                findViewById<BottomTabItemView>(R.id.tabSetting).id,
                ConstraintSet.START
            )
            set.connect(
                findViewById<BottomTabItemView>(R.id.tabSetting).id,
                ConstraintSet.START,
                findViewById<BottomTabItemView>(R.id.tabIM).id,
                ConstraintSet.END
            )
        }
        set.applyTo(findViewById<ConstraintLayout>(R.id.linear))

        findViewById<BottomTabItemView>(R.id.tabGoods).setVisibleAnim(visible)

        // Index 3 is the goods tab in tabItems.
        if (visible && animate) {
            selectTab(3)
        }
    }

    /**
     * There is no range check. An index outside 0 to 4 unselects every tab, but it still sets
     * selectedItem and notifies the listener.
     */
    fun selectTab(i: Int) {
        selectedItem = i

        tabItems.forEachIndexed { index, v ->
            v.setAble(index == i)
        }
        // Runs after the tabs are repainted, so the listener sees the new appearance already
        // applied.
        listener?.onTabSelected(i)
    }

    /**
     * Changes only the selected palette of each tab. Only the currently selected tab shows the new
     * colour at once.
     */
    fun setSelectTabColor(color: Int) {
        tabItems.forEach { item ->
            item.setSelectTabColor(color)
        }
    }

    fun setIMBadge(count: String) {
        // The badge is hidden for "" and "0", but its text is still set below. For example, "5"
        // shows the badge, and "12" shows it with the wide style.
        findViewById<AppCompatTextView>(R.id.badge).setVisible(count.isNotEmpty() && count != "0")
        // A length under 2 includes the empty string, which takes the round badge_bg branch while
        // hidden.
        if (count.length < 2) {
            findViewById<AppCompatTextView>(R.id.badge).setBackgroundResource(R.drawable.badge_bg)
        } else {
            // Wrap-content sizing lets text with two or more characters widen the badge instead of
            // being clipped to a fixed size.
            findViewById<AppCompatTextView>(R.id.badge).let { iv ->
                val lp = iv.layoutParams
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                iv.layoutParams = lp
            }
            findViewById<AppCompatTextView>(R.id.badge).setPadding(
                dp2px(LEFT_PADDING_DP),
                0,
                dp2px(RIGHT_PADDING_DP),
                dp2px(BOTTOM_PADDING_DP)
            )

            // The pill background is built from RADIUS_DP, BORDER_WIDTH_DP and the colorWindowBg
            // and colorAccent colours, converted from dp on each call.
            findViewById<AppCompatTextView>(R.id.badge).background =
                context.createGradientDrawable(
                    dp2pxFloat(RADIUS_DP),
                    dp2px(BORDER_WIDTH_DP),
                    color(
                        R.color.colorWindowBg
                    ),
                    color(
                        R.color.colorAccent
                    )
                )
        }
        findViewById<AppCompatTextView>(R.id.badge).text = count
    }

    /**
     * The values are in dp and are turned into pixels with dp2px or dp2pxFloat at the point of
     * use.
     */
    companion object {
        private const val RADIUS_DP = 20f
        private const val BORDER_WIDTH_DP = 1f
        private const val LEFT_PADDING_DP = 4f
        private const val RIGHT_PADDING_DP = 4f
        private const val BOTTOM_PADDING_DP = 1f
    }
}
