package com.renrorel.german.ui.editor.hotgoods

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.widget.goods.SmallGoodsView
import com.werb.library.c_2
import com.werb.library.d.a_2
import java.util.HashMap

@a_2(a = R.layout.layout_hot_goods_item)
class HotGoodsViewHolder(private val containerView: View) :
    c_2<GoodsInfo>(containerView) {

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Root view of this holder, used as the search root for cached lookups.
     */
    override fun a(): View {
        return containerView
    }

    /**
     * Looks each id up once and caches the result, including null, which is looked up again on the
     * next call because it is not a cache hit.
     */
    override fun a(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache?.get(viewId)
        if (view == null) {
            view = a().findViewById(viewId)
            viewCache?.put(viewId, view)
        }
        return view
    }

    /**
     * Binds only when the item view is a SmallGoodsView; the add button carries the item as its
     * tag for the click handler.
     */
    override fun a(data: GoodsInfo, payloads: List<Any?>) {
        (containerView as? SmallGoodsView)?.apply {
            this.bindGoods(data)
            val addBtn = findViewCached(ViewIds.id.add) as AppCompatTextView
            addBtn.tag = data
            this@HotGoodsViewHolder.b(findViewCached(ViewIds.id.add) as AppCompatTextView)
        }
    }

}
