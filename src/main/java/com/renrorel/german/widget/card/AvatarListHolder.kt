/*
 * Binds a row that shows a list of avatar URLs, passing the add limit and permissions from the
 * AvatarAdd item to the embedded recycler view.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_recycler_view.*
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_recycler_view)
class AvatarListHolder(containerView: View) : MoreViewHolder<AvatarAdd>(containerView) {

    override fun bindData(data: AvatarAdd, payloads: List<Any>) {
        recyclerView.max = data.max
        // Adding is only enabled for the master. The limit applies only when the item is not
        // private.
        recyclerView.canAdd = data.isMaster
        recyclerView.limited = !data.private
        recyclerView.setAvatars(data.list.map { it.avatar.url })
    }
}
