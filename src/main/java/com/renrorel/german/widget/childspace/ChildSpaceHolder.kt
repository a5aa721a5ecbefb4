/*
 * Renders a coterie's sub-space strip as a horizontally paged grid of partition cells, three
 * columns wide and one or two rows tall. bindData registers ChildSpaceItemHolder on a MoreAdapter
 * and forwards the injected identifier to every cell. It then uses the injected clickable flag and
 * SingleCoterieCache to decide whether an overlay must answer taps with a toast. The partition
 * list is capped at 30, reordered by buildGridItems to suit a column-first grid, and padded with
 * empty cells to whole pages. ChildSpaceSnapHelper and CirclePageIndicator get the same rows and
 * columns, so snapping and the page dots follow those pages.
 */
package com.renrorel.german.widget.childspace

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.base.ui.activity.BaseActivity
import com.renrorel.german.common.ext.getActivityFromView
import com.renrorel.german.common.ext.setAllOnClickListener
import com.renrorel.german.extension.color
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.Partition
import com.renrorel.german.model.vo.ChildSpace
import com.renrorel.german.model.vo.ChildSpaceItem
import com.renrorel.german.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.widget.childspace.snap.ChildSpaceSnapHelper
import com.renrorel.german.widget.childspace.indicator.CirclePageIndicator
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_view_child_space)
class ChildSpaceHolder(containerView: View) : MoreViewHolder<ChildSpace>(containerView) {

    private val context = containerView.context
    private val adapter = MoreAdapter()
    /**
     * Cells per page row, also handed to the snap helper and the indicator so all three agree on
     * the page width.
     */
    private val columns = 3
    /**
     * At most 30 partitions are shown, and a list that reaches this size turns its last shown cell
     * into a see-all cell.
     */
    private val maxItems = 30

    /**
     * Injected by MoreAdapter and forwarded to each ChildSpaceItemHolder through the register map
     * in bindData; also the key for every SingleCoterieCache lookup here.
     */
    @MoreInject("identifier")
    var identifier: String = ""
        private set
    /**
     * When false, the overlay always blocks taps with the enter-space message, whatever the cache
     * says.
     */
    @MoreInject("clickAble")
    private var clickable = true;

    private val snapHelper = ChildSpaceSnapHelper()

    /**
     * Starting layout manager only; bindData replaces it with a grid sized to the partition count.
     */
    init {
        itemView.findViewById<RecyclerView>(R.id.childSpaceRV).apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
        }.layoutManager = LinearLayoutManager(containerView.context, RecyclerView.HORIZONTAL, false)
    }

    override fun bindData(data: ChildSpace, payloads: List<Any>) {
        // Registration and attachment run on every bind, using the identifier value held at that
        // moment.
        adapter.register(
            ChildSpaceItemHolder::class.java,
            null,
            mapOf("identifier" to identifier)
        )
        adapter.attachTo(itemView.findViewById<RecyclerView>(R.id.childSpaceRV))

        // Zero means no overlay. A blocked space is checked after an expired membership, so its
        // message wins when both apply.
        var messageRes = 0
        if (!clickable) {
            messageRes = R.string.enter_space_operation_new
        } else {
            val data = SingleCoterieCache.getCoterie(identifier)
            if (data?.me?.expired == true) {
                messageRes = R.string.try_after_renew_pay
            }
            if (data?.space?.blocked == true) {
                messageRes = R.string.try_after_unblocked
            }
        }

        val notClickable =
            itemView.findViewById<View>(R.id.notClickable)
        if (messageRes > 0) {
            notClickable.setVisible(true)
            notClickable.setOnClickListener {
                // Users who are not logged in are sent to login instead of seeing the toast; the
                // cast requires the holder's context to be an AppCompatActivity.
                if (redirectToLoginIfNeeded(context as AppCompatActivity)) return@setOnClickListener

                context.showToast(context.getString(messageRes))
            }
        } else {
            notClickable.setVisible(false)
        }

        // Two rows only when there are more than three partitions: 3 partitions give one row of 3,
        // while 4 give a 2x3 page.
        val rows = if (data.partitions.size > columns) 2 else 1
        // The span count is the row count, so in this horizontal grid items fill each column top
        // to bottom before moving right, which is why buildGridItems reorders them.
        itemView.findViewById<RecyclerView>(R.id.childSpaceRV).layoutManager =
            object : GridLayoutManager(context, rows, RecyclerView.HORIZONTAL, false) {
                override fun canScrollVertically(): Boolean {
                    return false
                }

                override fun isAutoMeasureEnabled(): Boolean {
                    return true
                }
            }

        itemView.findViewById<EmojiAppCompatTextView>(R.id.childSpaceCount).text =
            data.partitionsCount.toString()
        itemView.findViewById<Group>(R.id.childSpace2AllGroup).setAllOnClickListener(itemView, View.OnClickListener {
            itemView.getActivityFromView()?.let { activity ->
                AreaListActivity.launch(activity as BaseActivity, identifier)
            }
        })

        // Configured before attachTo so that snapping uses pages of rows*columns cells.
        snapHelper.setRows(rows).setColumns(columns)
        snapHelper.attachTo(itemView.findViewById<RecyclerView>(R.id.childSpaceRV))

        var items = data.partitions
        // A list of exactly 30 also counts as having more, so its 30th partition gives way to the
        // see-all cell.
        val hasMore = items.size >= maxItems
        if (hasMore) {
            items = items.subList(0, maxItems)
        }
        val partitions = buildGridItems(items, rows, columns)
        if (hasMore) {
            // With 30 items the grid is 2x3, and grid index 29 (page 4, slot 5, bottom-right)
            // still holds source partition 29, so the see-all cell lands in the last position.
            partitions[maxItems - 1].seeAll = true
        }

        adapter.removeAllNotRefresh()
        adapter.loadData(partitions)
        itemView.findViewById<CirclePageIndicator>(R.id.childSpacePI)
            .setVisible(partitions.size > 6)
        if (partitions.size > 6) {
            itemView.findViewById<CirclePageIndicator>(R.id.childSpacePI)
                .setRecyclerView(itemView.findViewById(R.id.childSpaceRV))
            itemView.findViewById<CirclePageIndicator>(R.id.childSpacePI).setPageColumn(columns)

            val coterie = SingleCoterieCache.getCoterie(identifier)
            // Uses the space theme color when the coterie is cached and has one, otherwise the
            // accent color.
            val color =
                coterie?.space?.theme_color?.color() ?: color(R.color.colorAccent)

            itemView.findViewById<CirclePageIndicator>(R.id.childSpacePI).setFillColor(color)
        }
    }

    private fun buildGridItems(
        list: List<Partition>,
        row: Int,
        column: Int
    ): MutableList<ChildSpaceItem> {
        // A zero row or column would make itemCount zero, and the modulo below would then divide
        // by zero.
        if (row == 0 || column == 0) {
            throw IllegalArgumentException("row or column must be not null")
        }

        val listGrid = arrayListOf<ChildSpaceItem>()
        val size = list.size
        val itemCount = row * column
        // Total cells, rounded up to whole pages with at least one page. For 7 partitions and 2x3
        // pages (itemCount 6), 7 % 6 = 1, so (1 + 1) * 6 = 12 cells; an empty list still yields
        // one page of empty cells.
        val intRow = when {
            size < itemCount -> itemCount
            size % itemCount == 0 -> size
            else -> ((size / itemCount) + 1) * itemCount
        }
        repeat(intRow) {
            // With one row, grid order already matches reading order, so positions map straight to
            // the list and extra positions become empty cells.
            if (row == 1) {
                if (it < 0 || size - 1 < it) {
                    listGrid.add(ChildSpaceItem(null))
                } else {
                    listGrid.add(ChildSpaceItem(list[it]))
                }
            } else {
                // Page number and slot within the page for this grid position.
                val viewPagerIndex = it / itemCount
                val viewPageIndex = it % itemCount
                // Maps the column-major grid position to a source index so each page reads row by row
                val x = when (viewPageIndex % row) {
                    // For 2 rows and 3 columns, slots 0..5 map to sources 0,3,1,4,2,5 plus page*6.
                    // The divisor is a literal 2, matching the only multi-row count that bindData
                    // passes.
                    0 -> viewPageIndex / 2
                    else -> column + viewPageIndex / 2
                } + viewPagerIndex * itemCount
                // Positions past the end of the list become empty cells; for 7 partitions, page 1
                // maps to sources 6,9,7,10,8,11, and only 6 is real.
                if (x < 0 || size - 1 < x) {
                    listGrid.add(ChildSpaceItem(null, true))
                } else {
                    listGrid.add(ChildSpaceItem(list[x]))
                }
            }
        }
        return listGrid
    }
}
