/*
 * Binds a MemberSortTitle by writing its title into the title view and registering the item view
 * for click events.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.MemberSortTitle
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.member_sort_title)
class LoadingCard(containerView: View) : MoreViewHolder<MemberSortTitle>(containerView) {

    override fun bindData(data: MemberSortTitle, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.title).text = data.title
        addOnClickListener(itemView)
    }
}
