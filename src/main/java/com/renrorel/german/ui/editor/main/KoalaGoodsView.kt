/*
 * Editor block that shows a goods entry. getContentView creates a GoodsView as its body, and
 * bindData casts the incoming data to GoodsInfo and binds it to that view. init binds the
 * constructor data, which relies on bodyView already having been created through getContentView.
 */
package com.renrorel.german.ui.editor.main

import android.content.Context
import android.view.View
import com.renrorel.german.model.KBaseData
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.widget.goods.GoodsView
import java.util.HashMap

class KoalaGoodsView constructor(context: Context, var mData: GoodsInfo) : KBaseView(context) {
    private var viewCache: HashMap<Int, View?>? = null
    private lateinit var bodyView:GoodsView
    /**
     * Stored as the listener type and exposed through the callback-typed property.
     */
    private var contentClickListener: KoalaRichEditorView.Callbacks.ContentClickListener? = null


    override val onContentClickListener: KoalaRichEditorView.Callbacks.ContentClickCallback? get() {
        return contentClickListener
    }

    fun setOnContentClickListener(listener: KoalaRichEditorView.Callbacks.ContentClickListener?) {
        this.contentClickListener = listener
    }

    override fun getContentView(): View {
        bodyView = GoodsView(context)
        return bodyView
    }

    //data bind
    override fun bindData(data: KBaseData) {
        // Any KBaseData other than GoodsInfo fails this cast with ClassCastException.
        mData = data as GoodsInfo
        bodyView.bindGoods(mData)
    }

    override fun getCachedView(resId: Int): View? {
        // The cache is created on first use; a lookup that finds nothing stores null, and null
        // entries count as misses, so they are searched again.
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        var v: View? = viewCache!![resId]
        if (v == null) {
            v = findViewById(resId)
            viewCache!![resId] = v
        }
        return v
    }

    init {
        bindData(mData)
    }
}
