/*
 * Turns a list of Tip items into a nested seven-column grid of TipViewHolder cells, capped at 21
 * entries. When more tips exist, the last shown cell is flagged so it renders as a "more" marker.
 * A finger lift on the grid triggers a click on its parent view, and the touch is still not
 * consumed.
 */
package com.renrorel.german.widget.card

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.extension.subListSafe as subListSafely
import com.renrorel.german.model.Tip
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder

class TipGridHolder(containerView: View) : MoreViewHolder<List<Tip>>(containerView) {
    // 创建适配器实例
    private val gridAdapter = MoreAdapter()

    override fun bindData(data: List<Tip>, payloads: List<Any>) {
        containerView.setOnTouchListener { v, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                (containerView.parent as? View)?.performClick()
            }
            return@setOnTouchListener false
        }

        // 注册item视图
        gridAdapter.register(TipViewHolder::class.java)

        (containerView as RecyclerView).apply {
            //绑定适配器到RecyclerView
            gridAdapter.attachTo(this)
            //设置布局管理器为网格布局，7 列
            layoutManager = GridLayoutManager(this.context, 7)
        }

        // 最多支持展示 3 行，每行 7 个item
        val tipsList = data.toMutableList().subListSafely(0, 21)

        // Example: 30 tips show 21 cells and the 21st gets more = true, while exactly 21 tips set
        // no flag.
        if (data.size > 21) {
            tipsList.last().more = true
        }

        // 将数据设置到适配器中
        gridAdapter.loadData(tipsList)
    }
}
