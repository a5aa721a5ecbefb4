/*
 * Shows a vertical list of goods passed in through the fragment arguments, and reports a tapped
 * item through the default EventBus as a GoodsSelectedEvent. newInstance wraps the list in a
 * serializable holder. onViewCreated sets up the RecyclerView, registers the click listener with
 * the adapter and attaches it. It then reads the holder back and loads the list only when the list
 * is non-empty.
 */
package com.renrorel.german.ui.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renrorel.german.R
import com.renrorel.german.extension.isVisibility as show
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.editor.hotgoods.HotGoodsViewHolder
import com.renrorel.german.ui.mall.model.GoodsInfo
import org.greenrobot.eventbus.EventBus

import java.io.Serializable
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class HotGoodsFragment : AppBaseFragment() {

    companion object {
        /**
         * Stores the list under the "list" key, which is the same key onViewCreated reads back.
         */
        fun newInstance(list: List<GoodsInfo>): HotGoodsFragment {
            return HotGoodsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("list", GoodsInfoList(list))
                }
            }
        }

        private class GoodsInfoList(val list: List<GoodsInfo>) : Serializable
        /**
         * Posted when a row is tapped, so subscribers receive the chosen GoodsInfo.
         */
        class GoodsSelectedEvent(val goodsInfo: GoodsInfo)
    }

    private val adapter = MoreAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_hot_goods, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(
                this@HotGoodsFragment.context,
                RecyclerView.VERTICAL,
                false
            )
        }
        adapter.register(HotGoodsViewHolder::class.java, object : MoreClickListener() {
            override fun onItemClick(v: View, position: Int) {
                 (v.tag as? GoodsInfo)?.let {
                     EventBus.getDefault().post(GoodsSelectedEvent(it))
                 }
            }
        })
        adapter.attachTo(requireView().findViewById<RecyclerView>(R.id.recyclerView))

        // The root view starts with show(false), and only showGoods calls show(true). A missing,
        // wrongly typed or empty list therefore leaves the view as it is set here.
        view.show(false)

        arguments?.getSerializable("list")?.let { content ->
            (content as? GoodsInfoList)?.let {
                if (it.list.isNotEmpty()) {
                    showGoods(it.list)
                }
            }
        }
    }

    private fun showGoods(list: List<GoodsInfo>) {
        view?.show(true)
        adapter.loadData(list)
    }
}
