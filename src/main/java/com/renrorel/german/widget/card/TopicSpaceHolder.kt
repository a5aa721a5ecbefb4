/*
 * Binds a Coterie into a preview card and renders its description through a nested
 * TopicDetailRecyclerView, which has its own MoreAdapter. A full bind tints decorations with the
 * theme color, wires the collapse overlay driven by MaxHeightRelativeLayout, and builds a payment
 * summary for pay-kind spaces. A bind with payloads only forwards the latest AudioStateEvent to
 * the nested adapter. The outer list calls onOuterScrolled, which walks the inner visible items in
 * scroll order. It toggles TopicImageViewHolder visibility using lastDy, scrollingDown and
 * layerVisible, state kept between calls.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.registerDetail
import com.renrorel.german.extension.detailAudio
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.JoinMode
import com.renrorel.german.model.KindMode
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.widget.MaxHeightRelativeLayout
import com.renrorel.german.widget.TopicDetailRecyclerView
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_view_space_preview_desc)
class TopicSpaceHolder(containerView: View) : MoreViewHolder<Coterie>(containerView) {

    private val context = containerView.context

    /**
     * Read when the nested adapter is first created, so it must be injected before the first bind
     * touches adapter.
     */
    @MoreInject("identifier")
    var identifier: String = ""
        private set

    /**
     * The adapter is built lazily on first access, which is the first bind of either kind. The
     * identifier and nested flag are copied into injectValueMap at that moment, and later changes
     * to identifier do not reach it.
     */
    private val adapterLazy = lazy {
        val adapter = MoreAdapter()
        adapter.userSoleRegister()
        injectValueMap["identifier"] = identifier
        injectValueMap["nested"] = true
        adapter.registerDetail(injectValueMap)
        adapter
    }
    private val adapter: MoreAdapter by adapterLazy
    /**
     * Kept as a field so onOuterScrolled can query the inner list's visible positions and item
     * views.
     */
    private val layoutManager: LinearLayoutManager = LinearLayoutManager(context)

    init {
        val spaceBodyRecyclerView = containerView.findViewById<TopicDetailRecyclerView>(ViewIds.topicBodyRecyclerView).apply {
            layoutManager = this@TopicSpaceHolder.layoutManager
        }
        // Nested scrolling is turned off for the inner list, and its visible items are driven from
        // onOuterScrolled instead.
        spaceBodyRecyclerView.isNestedScrollingEnabled = false
        spaceBodyRecyclerView.isFocusableInTouchMode = false
        spaceBodyRecyclerView.requestFocus()
    }

    /**
     * lastDy, scrollingDown and layerVisible persist across onOuterScrolled calls, and
     * layerVisible also carries over from one child to the next within a pass.
     */
    private var lastDy = 0
    private var scrollingDown: Boolean = true
    private var layerVisible = false

    override fun bindData(data: Coterie, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            // Only the last AudioStateEvent among the payloads is used and other payload types are
            // ignored. The return below skips the full rebind even when no audio event is present.
            val audioEvent = payloads.asSequence().filter { it is AudioStateEvent }.lastOrNull() as? AudioStateEvent
            audioEvent?.let {
                adapter.detailAudio(it)
            }
            return
        }
        // A full bind re-attaches the adapter and then calls removeAllData() on it before the new topic body
        // is shown.
        containerView.findViewById<TopicDetailRecyclerView>(R.id.topicBodyRecyclerView).attachAdapter(adapter, true)
        adapter.removeAllData()

        containerView.findViewById<TopicDetailRecyclerView>(R.id.topicBodyRecyclerView).showTopic(
            Topic().also {
                // A null description is replaced by the localized "no description" text, so the
                // body is never empty.
                it.body = data.description ?: MyApp.instance.string(R.string.space_setting_desc_null)
                it.attachments = data.attachments
                it.excerpt = data.formatDescription()
            },
            data,
            false, false, false
        )

        // Falls back to colorAccent when the space has no theme_color.
        val theme = data.theme_color?.color() ?: context.color(R.color.colorAccent)

        containerView.findViewById<AppCompatTextView>(R.id.leftDotText).apply {
            setTextColor(theme)
            alpha = 0.2f
        }

        containerView.findViewById<AppCompatTextView>(R.id.rightDotText).apply {
            setTextColor(theme)
            alpha = 0.2f
        }

        val drawable =
            MyApp.instance.shapeDrawable(R.drawable.widget_space_post_bg) as GradientDrawable
        containerView.findViewById<AppCompatTextView>(R.id.expandText).apply {
            drawable.setStroke(this@TopicSpaceHolder.context.dp2px(1f), theme)
            drawable.setColor(Color.TRANSPARENT)
            // An alpha of 51 out of 255 is 20%, the same strength as the 0.2 alpha on the dot
            // texts.
            drawable.alpha = 51
            background = drawable
            text = this@TopicSpaceHolder.context.string(R.string.punch_calendar_get_all)
            setTextColor(theme)
        }
        // The listener is set again on every bind and captures the current data. The visibility
        // changes are posted, not applied inside the measure callback, so they run after the
        // current measure pass.
        containerView.findViewById<MaxHeightRelativeLayout>(R.id.maxHeightLayout).setOnMaxHeightListener(object : MaxHeightRelativeLayout.MaxHeightListener {
            override fun onMaxHeightMeasured(isMaxHeightReached: Boolean) {
                MyApp.handler.post {
                    // At max height, the fade layer and openMore are shown and payLine is hidden.
                    // Below it, both are hidden and payLine is shown again only for pay-kind
                    // spaces. Otherwise payLine is left unchanged.
                    if (isMaxHeightReached) {
                        containerView.findViewById<AppCompatImageView?>(ViewIds.ivLayer)?.apply {
                            visibility = View.VISIBLE
                        }
                        containerView.findViewById<FrameLayout?>(ViewIds.openMore)?.apply {
                            visibility = View.VISIBLE
                        }
                        containerView.findViewById<View?>(ViewIds.payLine)?.apply {
                            visibility = View.GONE
                        }
                    } else {
                        containerView.findViewById<AppCompatImageView?>(ViewIds.ivLayer)?.apply {
                            visibility = View.GONE
                        }
                        containerView.findViewById<FrameLayout?>(ViewIds.openMore)?.apply {
                            visibility = View.GONE
                        }
                        if (data.kind == KindMode.pay.name) {
                            containerView.findViewById<View?>(ViewIds.payLine)?.apply {
                                visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        })

        containerView.findViewById<FrameLayout>(R.id.openMore).setOnClickListener {
            containerView.findViewById<MaxHeightRelativeLayout>(R.id.maxHeightLayout).animateCollapse()
        }

        when (data.kind) {
            KindMode.pay.name -> {
                // The period text is the one-year string when mode is "period", otherwise the
                // available and expire dates as "ymd-ymd". Format 01 combines the amount with that
                // period. Then 02 or 03 is appended depending on isRefundable, and 04 as well when
                // the join mode is permission or question.
                data.membership_fee?.let { fee ->
                    var payStr = if (fee.mode == "period") MyApp.instance.string(R.string.one_year) else "${TimeFormatUtils.formatYmd(
                        fee.availableAt)}-${TimeFormatUtils.formatYmd(
                        fee.expireAt)}"
                    payStr = String.format(context.string(R.string.space_preview_new_pay_info_01), fee.formattedAmount, payStr)
                    payStr = if (fee.isRefundable) {
                        payStr + context.string(R.string.space_preview_new_pay_info_02)
                    } else {
                        payStr + context.string(R.string.space_preview_new_pay_info_03)
                    }
                    payStr = when (data.new_join_mode) {
                        JoinMode.permission.name, JoinMode.question.name -> payStr + context.string(R.string.space_preview_new_pay_info_04)
                        else -> payStr
                    }
                    containerView.findViewById<LinearLayout>(R.id.payLayout).visibility = View.VISIBLE
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.payDesc).text = payStr
                    // Returning here skips the final line, so payLayout is hidden only for non-pay
                    // spaces or pay spaces without a membership_fee.
                    return
                }
            }
        }
        containerView.findViewById<LinearLayout>(R.id.payLayout).visibility = View.GONE
    }

    fun onOuterScrolled(
        outRecyclerView: RecyclerView,
        dx: Int,
        dy: Int
    ) {
        // The direction comes from comparing this dy with the previous one, not from its sign. For
        // example, lastDy 10 and dy 4 gives scrollingDown true, and dy 12 gives false. An equal dy
        // keeps the previous direction.
        if (lastDy == dy) {
            Log.i(
                "OuterScrollHandler",
                "inner topicBodyRecyclerView scroll lastDy== dy " + lastDy
            )
        } else {
            scrollingDown = lastDy > dy
            Log.i(
                "OuterScrollHandler",
                "inner topicBodyRecyclerView scroll " + scrollingDown + "---" + dy + "--" + lastDy
            )
            lastDy = dy
        }

        // With no inner children both are -1. The loop then runs once, and updateChildVisibility
        // finds no view and returns.
        val start = layoutManager.findFirstVisibleItemPosition()
        val end = layoutManager.findLastVisibleItemPosition()

        // One Rect is reused for every child in the pass.
        val rect = Rect()
        Log.i(
            "OuterScrollHandler",
            "inner topicBodyRecyclerView scroll " + dx + "--" + dy + "---" + start + "---" + end
        )

        // Order matters because layerVisible carries from one processed child to the next, so the
        // extra visible item lands on the side being scrolled toward.
        if (scrollingDown) {
            // Scrolling down, process from top to bottom
            for (i in start..end) {
                updateChildVisibility(i, rect)
            }
        } else {
            // Scrolling up, process from bottom to top
            for (i in end downTo start) {
                updateChildVisibility(i, rect)
            }
        }
    }

    /**
     * getLocalVisibleRect reports whether any part of the child is on screen. If the previous
     * image holder was visible and this one is not, it is still set visible. For example, with A
     * visible and B, C hidden, A→true, B→true, C→false. Only TopicImageViewHolder children update
     * layerVisible.
     */
    private fun updateChildVisibility(position: Int, rect: Rect) {
        val child = layoutManager.findViewByPosition(position) ?: return
        val visible = child.getLocalVisibleRect(rect)
        val holder = containerView.findViewById<TopicDetailRecyclerView>(R.id.topicBodyRecyclerView)
            .getChildViewHolder(child)
        (holder as? TopicImageViewHolder)?.let { holder ->
            Log.d("OuterScrollHandler", "changeVisible ${layerVisible}")
            if (layerVisible && !visible) {
                Log.d("OuterScrollHandler", "$position" + " ---will set visible true")
                holder.setVisible(true)
            } else {
                Log.d("OuterScrollHandler", "$position" + " ---will set visible $visible")
                holder.setVisible(visible)
            }
            layerVisible = visible
        }
    }
}
