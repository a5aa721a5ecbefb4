/*
 * Binds a GoodsInfo to a row whose root is a SmallGoodsView, caches child view lookups, and tags
 * the add button with the bound item before registering it for clicks.
 */
package com.renrorel.german.ui.editor.hotgoods

import com.renrorel.german.R as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.widget.goods.SmallGoodsView
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import java.util.HashMap

@LayoutID(R.layout.layout_hot_goods_item)
class HotGoodsViewHolder(override val containerView: View) :
    MoreViewHolder<GoodsInfo>(containerView) {

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * A miss calls findViewById and caches the result; a cached null reads back as a miss, so that
     * id is looked up again next time.
     */
    override fun a(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache?.get(viewId)
        if (view == null) {
            view = containerView.findViewById(viewId)
            viewCache?.put(viewId, view)
        }
        return view
    }

    /**
     * If the root is not a SmallGoodsView, nothing is bound.
     */
    override fun bindData(data: GoodsInfo, payloads: List<Any>) {
        (containerView as? SmallGoodsView)?.apply {
            this.bindGoods(data)
            // ViewIds is R under another name, so this lookup and the one two lines down use the
            // same id.
            val addBtn = findViewCached(ViewIds.id.add) as AppCompatTextView
            addBtn.tag = data
            this@HotGoodsViewHolder.addOnClickListener(findViewCached(R.id.add) as AppCompatTextView)
        }
    }

}
