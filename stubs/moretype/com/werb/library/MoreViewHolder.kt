// Stand-in for com.werb.library.MoreViewHolder (werb MoreType, not served): the base of the app's list-row holders.
// MoreAdapter creates them by reflection from their (View) constructor and calls bindData with each row's item.
package com.werb.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.werb.library.action.MoreClickListener
import kotlinx.android.extensions.LayoutContainer

abstract class MoreViewHolder<T : Any>(override val containerView: View) :
    RecyclerView.ViewHolder(containerView), LayoutContainer {

    /** Set by the adapter from the registration before the holder is bound. */
    internal var moreClickListener: MoreClickListener? = null

    /** The values registered for this holder (a copy the holder may add to); its @MoreInject fields are set from them. */
    val injectValueMap: MutableMap<String, Any> = mutableMapOf()

    abstract fun bindData(data: T, payloads: List<Any> = arrayListOf())

    fun getItemView(): View = itemView

    /** Called by the adapter when the row is recycled: the holder lets go of what it holds for its item. */
    open fun unBindData() {}

    /** The view with [id] in this row, or null. */
    open fun a(id: Int): View? = containerView.findViewById(id)

    /** Clicks on [view] go to the registration's MoreClickListener.onItemClick with this row's position. */
    fun addOnClickListener(view: View) {
        view.setOnClickListener { moreClickListener?.onItemClick(it, adapterPosition) }
    }

    /** Long clicks on [view] go to the registration's MoreClickListener.onItemLongClick with this row's position. */
    fun addOnLongClickListener(view: View) {
        view.setOnLongClickListener { moreClickListener?.onItemLongClick(it, adapterPosition) ?: false }
    }
}
