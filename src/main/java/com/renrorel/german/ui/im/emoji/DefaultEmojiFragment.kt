/*
 * Shows a page of emoji strings in a grid and reports taps to a listener. The caller fills the
 * list with setEmojis and sets the listener. onViewCreated then attaches a MoreAdapter to the
 * RecyclerView with an 8-column grid, registers the item layout with EmojiViewHolder and copies
 * the stored emojis into the adapter. The copy happens only in onViewCreated, so emojis set after
 * the view exists are not shown.
 */
package com.renrorel.german.ui.im.emoji

import com.renrorel.german.R.id as ViewIds
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.link.RegisterItem
import com.werb.library.action.MoreClickListener

class DefaultEmojiFragment : Fragment() {

    companion object {

        private var spanCount = 8
        private var rowCount = 4
        // number of emojis shown on one page of the grid
        private var pageSize: Int = rowCount * spanCount

        /**
         * With the current counts this returns 32 (4 rows times 8 columns); pageSize is computed
         * once at initialization, not re-derived from spanCount or rowCount.
         */
        fun getPageSize(): Int {
            return pageSize
        }


        class EmojiViewHolder(view: View) : MoreViewHolder<String>(view) {
            override fun bindData(item: String, payloads: List<Any>) {
                this.itemView.findViewById<EmojiAppCompatTextView>(ViewIds.text).text = item
                // Clicks on the whole cell are routed to the MoreClickListener registered in
                // onViewCreated.
                addOnClickListener(this.itemView)
            }
        }

        interface EmojiClickListener {
            fun onEmojiClick(position :Int,emoji:String)
        }

    }


    private val adapter: MoreAdapter = MoreAdapter()
    private val emojis = mutableListOf<String>()
    private var listener: EmojiClickListener? = null

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_emoji_default,container,false)
    }

    fun setEmojis(list: List<String>) {
        emojis.clear()
        emojis.addAll(list)
    }

    override fun onViewCreated(view: View,savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view).adapter = adapter
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view).layoutManager = GridLayoutManager(context,spanCount)
        adapter.register(RegisterItem(R.layout.layout_emoji_item,EmojiViewHolder::class.java,object : MoreClickListener() {
            override fun onItemClick(view: View,position: Int) {
                // Position indexes emojis, which matches the adapter list only while emojis is
                // unchanged since onViewCreated copied it.
                listener?.onEmojiClick(position,emojis[position])
            }
        }))
        // Clearing first keeps a recreated view from appending a second copy of the emojis.
        adapter.list.clear()
        adapter.list.addAll(emojis)
        adapter.notifyDataSetChanged()
    }

    fun setListener(lis: EmojiClickListener) {
        this.listener = lis
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
