/*
 * Shows a horizontal strip of theme colors inside a RecyclerView and lets one be picked. The inner
 * adapter is registered, attached and given spacing and a horizontal layout once in init, so
 * bindData only reloads the color list. A tap marks exactly the tapped ThemeColor as checked,
 * redraws the strip and posts that color's id on the default EventBus. Child views looked up
 * through a are cached per holder.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.response.CoterieColorResponse
import com.renrorel.german.extension.dp2px
import com.renrorel.german.model.ThemeColor
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import org.greenrobot.eventbus.EventBus
import com.werb.library.link.LayoutID
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

@LayoutID(R.layout.layout_space_desc_color)
class ColorPickerHolder(containerView: View) : MoreViewHolder<CoterieColorResponse>(containerView) {
    private var viewCache: HashMap<Int, View?>? = null

    private val colorAdapter = MoreAdapter()

    init {
        colorAdapter.register(
            RegisterItem(
                R.layout.layout_coterie_color,
                ThemeColorHolder::class.java,
                object : MoreClickListener() {
                    override fun onItemClick(view: View, position: Int) {
                        // Stays empty when no ThemeColor sits at the tapped position, which
                        // suppresses the event below.
                        var id = ""
                        colorAdapter.list.forEach {
                            when (it) {
                                is ThemeColor -> {
                                    // Every ThemeColor is rewritten, so a previous selection is
                                    // cleared and only the item whose list index equals the tapped
                                    // position stays checked.
                                    it.check = colorAdapter.list.indexOf(it) == position
                                    if (it.check) id = it.id
                                }
                            }
                        }
                        // The whole list is refreshed because any item's check state may have
                        // changed, not just the tapped one.
                        colorAdapter.notifyDataSetChanged()
                        if (id.isNotBlank()) {
                            EventBus.getDefault().post(ColorIdWrapper(id))
                        }
                    }
                })
        )
        colorAdapter.attachTo(containerView.findViewById<RecyclerView>(R.id.recyclerView))
        // The decoration adds 5dp gaps between neighbouring colors.
        containerView.findViewById<RecyclerView>(ViewIds.recyclerView).addItemDecoration(SpaceItemDecoration())
        containerView.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager =
            LinearLayoutManager(containerView.context, RecyclerView.HORIZONTAL, false)
    }

    override fun bindData(data: CoterieColorResponse, payloads: List<Any>) {
        colorAdapter.loadData(data.theme_colors)
    }

    // Caches looked-up child views by id
    override fun a(id: Int): View? {
        // The map is created on first lookup and then kept for the holder's lifetime.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[id]
        // A cached null counts as a miss, so an id that was not found is looked up again on the
        // next call.
        if (view == null) {
            val root = containerView ?: return null
            view = root.findViewById(id)
            cache[id] = view
        }
        return view
    }

    inner class SpaceItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Without a layout manager no offsets are applied.
            val layoutManager = parent.layoutManager ?: return
            val childLayoutPosition = parent.getChildLayoutPosition(view)
            // The first item gets only a right gap and the last only a left gap, so the ends stay
            // flush. For three items: item 0 gets right 5dp, item 1 gets 5dp on each side, and
            // item 2 gets left 5dp, which makes each inner gap 10dp. A single item matches
            // position 0 first and gets only the right gap.
            if (childLayoutPosition == 0) {
                outRect.right = MyApp.instance.dp2px(5f)
            } else if (childLayoutPosition == layoutManager.itemCount - 1) {
                outRect.left = MyApp.instance.dp2px(5f)
            } else {
                outRect.left = MyApp.instance.dp2px(5f)
                outRect.right = MyApp.instance.dp2px(5f)
            }
        }
    }
}
