/*
 * A RecyclerView layout manager that places items left to right and wraps to a new line when the
 * next item would pass the right padding edge, with vertical scrolling. onMeasure measures every
 * item to get the content height, and it can shrink that height to a fractional number of lines
 * from setRowThreshold, or cap it by maxHeight. onLayoutChildren lays out every item once, stores
 * each frame in itemRects in content coordinates and sums totalHeight. scrollVerticallyBy clamps
 * dy against totalHeight and then refills from itemRects, so scrolling relies on the frames and
 * height from the last onLayoutChildren.
 */
package com.renrorel.german.widget

import android.graphics.Rect
import android.util.Log
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

/**
 * 流式布局LayoutManager
 */
class FlowLayoutManager : RecyclerView.LayoutManager() {
    /**
     * rv的竖直方向滚动偏移量
     */
    private var scrollOffset: Int = 0

    /**
     * rv内容总高度
     */
    private var totalHeight: Int = 0

    /**
     * 水平方向item间距
     */
    private var horizontalSpacing: Int = 0

    /**
     * 竖直方向item间距
     */
    private var verticalSpacing: Int = 0

    /**
     * debug use
     */
    private val tag = FlowLayoutManager::class.java.simpleName;

    /**
     * 自己
     */
    private val self: FlowLayoutManager = this

    /**
     * 最小折叠高度行数
     */
    private var rowThreshold: Float = -1f

    /**
     * 最大高度px
     */
    private var maxHeight: Int = -1

    /**
     * 设置最大折叠高度行数
     *
     * @param rowThreshold 小数点支持
     */
    fun setRowThreshold(rowThreshold: Float) {
        // The fraction scales the last counted line: 2.5 gives two full lines plus half the third
        // line's height. The default -1 never collapses, because the line counter starts at 0 and
        // is never below -1.
        this.rowThreshold = rowThreshold
    }


    /**
     * 记录所有item的frame，index代表item的position,left、top、right、bottom代表item的frame
     */
    private val itemRects = SparseArray<Rect>()

    /**
     * 存储显示在界面上的item的索引
     */
    private val attachedItems = SparseBooleanArray()

    /**
     * 设置水平方向item间距
     *
     * @param horizontalSpacing 水平方向item间距
     */
    fun setHorizontalSpacing(horizontalSpacing: Int) {
        // Added to the left of every item, the first in each line included, and to each item's
        // width when measuring.
        this.horizontalSpacing = horizontalSpacing
    }

    /**
     * 设置竖直方向item间距
     *
     * @param verticalSpacing 竖直方向item间距
     */
    fun setVerticalSpacing(verticalSpacing: Int) {
        // Added above every line, and once more below the last line.
        this.verticalSpacing = verticalSpacing
    }

    /**
     * 返回item默认的LayoutParams
     *
     * @return
     */
    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        // Items without their own params are sized to their content.
        return RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * 测量rv的宽和高
     *
     * @param recycler
     * @param state
     * @param widthSpec 宽的mode和size
     * @param heightSpec 高的mode和size
     */
    override fun onMeasure(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        widthSpec: Int,
        heightSpec: Int
    ) {
        super.onMeasure(recycler, state, widthSpec, heightSpec)
        // An early return keeps the size set by super.onMeasure.
        if (itemCount <= 0 || state.isPreLayout) return
        //把所有的view先从rv中detach掉，然后标记为scrap状态，后面再重新添加
        detachAndScrapAttachedViews(recycler)
        //rv的内容的宽和高
        var totalWidth = 0
        // This local shadows the field totalHeight, so measuring leaves the field untouched.
        var totalHeight = 0

        //只有一行时totalWidth代表本行已占用的宽度
        val parentWidth = View.MeasureSpec.getSize(widthSpec)
        var currentLineHeight = 0
        var oneLineHeight = 0
        // Counts the lines completed so far, as a float so it can be compared with the fractional
        // rowThreshold.
        var differentVisibleRecordHeight = 0.0f
        for (i in 0 until itemCount) {
            // Every item is fetched and measured, not only the visible ones.
            val itemView = recycler.getViewForPosition(i)
            //测量child的宽和高，包括ItemDecoration和margin
            measureChildWithMargins(itemView, 0, 0)
            //获取测量的宽和高
            val measuredWidth = getDecoratedMeasuredWidth(itemView) + horizontalSpacing
            val measuredHeight = getDecoratedMeasuredHeight(itemView) + verticalSpacing
            totalWidth += measuredWidth
            // Wrap test: with parentWidth 300, no padding and 100px items with spacing 10, the
            // running widths are 110, 220 and 330, so the third item starts line two.
            if (paddingRight + totalWidth + paddingLeft > parentWidth) {
                totalHeight += currentLineHeight
                if (differentVisibleRecordHeight < rowThreshold) {
                    // Less than one line is left below the threshold, so only that fraction of
                    // this line's height counts toward oneLineHeight.
                    if (rowThreshold - differentVisibleRecordHeight < 1) {
                        currentLineHeight =
                            (currentLineHeight * (rowThreshold - differentVisibleRecordHeight)).toInt()
                    }
                    oneLineHeight += currentLineHeight
                }

                // Incremented on every wrap, including wraps past the threshold.
                differentVisibleRecordHeight++

                //重置totalWidth为child的宽度，和totalWidth重新从0记录不同
                //totalHeight不需要设置为0，因此totalHeight代表height的总和
                totalWidth = measuredWidth
                //同理，一行最高的重置为child的height
                currentLineHeight = 0
            }
            //更新line的最大高度
            currentLineHeight = max(currentLineHeight, measuredHeight)
            if (i == itemCount - 1) {
                if (differentVisibleRecordHeight < rowThreshold) {
                    // The final line is added at full height even when only a fraction of it is
                    // left below the threshold.
                    oneLineHeight += max(currentLineHeight, measuredHeight)
                }
                // The last line is added together with one extra verticalSpacing, which the loop
                // never adds for it otherwise.
                totalHeight += max(currentLineHeight, measuredHeight) + verticalSpacing
            }
        }
        // 内容高度至少为RecyclerView自身的高度
        if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
            // With an exact height spec, the content is at least as tall as the space inside the
            // padding.
            totalHeight = max(totalHeight, View.MeasureSpec.getSize(heightSpec) - paddingTop - paddingBottom)
        }
        Log.d(tag, "onLayoutChildren totalHeight:" + this.totalHeight)

        var size = totalHeight + paddingTop + paddingBottom
        // A positive maxHeight takes priority. Otherwise a positive collapsed height replaces the
        // full height. The width is always the full spec size.
        if (maxHeight > 0) {
            size = min((totalHeight + paddingTop + paddingBottom), maxHeight)
        } else if (oneLineHeight > 0) {
            size = oneLineHeight + paddingTop + paddingBottom + verticalSpacing
        }
        setMeasuredDimension(parentWidth, size)
    }

    /**
     * 对child进行布局
     *   horizontalSpacing is horizontal spacing between 2 adjacent items
     *   verticalSpacing is vertical spacing between 2 adjacent items
     *
     * @param recycler
     * @param state
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        Log.d(tag, "onLayoutChildren")
        //没有子view不需要layout
        if (itemCount <= 0 || state.isPreLayout) return
        // All children are detached to scrap, and each item is added again below.
        detachAndScrapAttachedViews(recycler)
        totalHeight = 0

        var totalWidth = 0
        //当前行的top（不含竖直间距）
        var lineTop = 0
        //当前行中最高item的高度（含竖直间距）
        var lineHeight = 0

        var itemHeight: Int
        var itemWidth: Int
        for (i in 0 until itemCount) {
            Log.d(tag, "index:$i")
            val itemView = recycler.getViewForPosition(i)
            addView(itemView)
            measureChildWithMargins(itemView, 0, 0)
            itemWidth = getDecoratedMeasuredWidth(itemView)
            itemHeight = getDecoratedMeasuredHeight(itemView)
            // Each item starts one horizontalSpacing past the previous item's right edge, and the
            // first item also starts past paddingLeft.
            var left = totalWidth + horizontalSpacing
            if (i == 0) {
                // 考虑第一个child的左间距
                left += paddingLeft
            }
            //totalWidth为当前child的右边界
            totalWidth = left + itemWidth
            //右边界超了
            if (totalWidth > this@FlowLayoutManager.width - paddingRight) {
                // 换行
                left = paddingLeft + horizontalSpacing
                // The new line starts below the previous line's tallest item, whose height already
                // includes verticalSpacing.
                lineTop += lineHeight
                totalHeight += lineHeight
                totalWidth = itemWidth + left
                lineHeight = 0
            }
            if (i == 0) {
                // paddingTop is added only once, so every later line inherits it through lineTop.
                lineTop += paddingTop
            }
            // Example: with paddingTop 8, spacing 10 and a first line whose tallest item is 40,
            // line one's top is 18 and line two's is 8 + 50 + 10 = 68.
            val top = verticalSpacing + lineTop
            val bottom = top + itemHeight
            //内存复用
            var rect: Rect?
            if (itemRects[i] == null) rect = Rect() else rect = itemRects[i]
            // An existing Rect is reused, so a relayout does not allocate a new one for each
            // position.
            rect!!.set(left, top, totalWidth, bottom)
            itemRects.put(i, rect!!)
            attachedItems.put(i, false)
            attachedItems.put(i, true)
            // Frames are stored in content coordinates and drawn shifted up by scrollOffset, so a
            // relayout after scrolling keeps the current position.
            layoutDecorated(
                itemView,
                rect.left,
                rect.top - scrollOffset,
                rect.right,
                rect.bottom - scrollOffset
            )
            //每一行中，以该行中最高的item的高度为准
            lineHeight = Math.max(lineHeight, itemHeight + verticalSpacing)
            if (i == itemCount - 1) {
                // totalHeight covers the lines plus one trailing spacing, but not the padding.
                // scrollVerticallyBy adds the padding when it clamps.
                totalHeight += this.verticalSpacing + lineHeight
            }
        }
    }

    /**
     * 回收可视区域外的item，并填充可视区域内的item
     * <p>
     * 1.判断item是否移出可视区域
     * 2.完全移除划出屏幕的item
     * 3.将进入屏幕的item添加到布局中
     */
    private fun recycleAndFillItems(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        //没有child什么都不做
        if (itemCount <= 0 || state.isPreLayout) {
            return
        }
        //在当前scrollY偏移量基础上，加上recyclerView的实际高度，得到屏幕可视区域的Rect
        val displayRect = Rect(0, scrollOffset, usableWidth, scrollOffset + viewportHeight)
        //用于在for循环中判断child是否应该recycle的辅助Rect，避免重复的创建的rect
        val childRect = Rect()
        //移除不在可视区域内的child
        for (i in 0 until childCount) {
            // A missing child ends the removal pass.
            val child = getChildAt(i) ?: break

            Log.d(tag, "recycleAndFillItems $i+child=$child")
            //获取child当前的边界
            childRect.left = getDecoratedLeft(child)
            childRect.top = getDecoratedTop(child)
            childRect.right = getDecoratedRight(child)
            childRect.bottom = getDecoratedBottom(child)
            // Children that are wholly outside the window go back to the recycler.
            if (!Rect.intersects(displayRect, childRect)) {
                //移除并回收该child
                removeAndRecycleView(child, recycler)
                attachedItems.put(i, false)
            }
        }
        //循环遍历每个child，检查是否与displayRect相交
        for (i in 0 until itemCount) {
            //如果child的边界Rect与displayRect有交集表明应该显示在当前屏幕内
            if (Rect.intersects(displayRect, itemRects[i])) {
                //测量、添加并布局child
                val child = recycler.getViewForPosition(i)
                measureChildWithMargins(child, 0, 0)
                addView(child)
                // The same stored frame used in onLayoutChildren, shifted by the current offset.
                val rect = itemRects[i]
                // 使用之前存储的每个item矩形的边界，减去scrollY偏移量
                layoutDecorated(
                    child,
                    rect.left,
                    rect.top - scrollOffset,
                    rect.right,
                    rect.bottom - scrollOffset
                )
                attachedItems.put(i, true)
            }
        }
    }

    //在竖直方向上是否可以滚动
    override fun canScrollVertically(): Boolean {
        // Scrolling is always allowed. When the content fits, the clamp in scrollVerticallyBy
        // limits every travel to 0.
        return true
    }

    /**
     * 竖直方向滚动时调用
     *
     * @param dy
     * @param recycler
     * @return
     */
    override fun scrollVerticallyBy(
        dy: Int,
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State
    ): Int {
        // 先将所有child detach并放入scrap
        detachAndScrapAttachedViews(recycler)
        // 实际要滚动的距离
        var travel = dy
        //如果滑动到最顶部
        if (scrollOffset + dy < 0) {
            //限制滑动到顶部之后，不再继续滑动
            travel = -scrollOffset
        } else if (scrollOffset + dy > totalHeight + paddingTop + paddingBottom - viewportHeight) {
            //限制滑动到底部之后，不再继续滑动
            travel = max(0, totalHeight + paddingTop + paddingBottom - viewportHeight) - scrollOffset
        }
        //将竖直方向的偏移量+travel
        scrollOffset += travel
        //平移容器内的item，dy > 0（手指划向上），item整体上移,和屏幕保持同步移动（即超出屏幕，从而保证在recycleAndFillItems中回收view）
        offsetChildrenVertical(-travel)
        //回收越界子View，并添加新的进屏幕的子View
        recycleAndFillItems(recycler, state)
        Log.d("--->", " childView count:$childCount")
        // Returning the clamped travel tells RecyclerView how much was consumed. With scrollOffset
        // 20 and dy -50, travel is -20. With 1000px of content, a 400px viewport and offset 580, a
        // dy of 50 gives travel 20.
        return travel
    }

    override fun scrollToPosition(position: Int) {
        if (position < 0 || position > itemCount - 1) {
            return
        }
    }

    /**
     * This is the view's whole height, padding included, and it serves as both the visible window
     * and the scroll bound.
     */
    private val viewportHeight: Int
        /**
         * Return the overall height of the layout manager
         */
        get() = height

    /**
     * usable width of the layout manager
     */
    val usableWidth: Int
        get() = self.width - self.paddingLeft - self.paddingRight

}
