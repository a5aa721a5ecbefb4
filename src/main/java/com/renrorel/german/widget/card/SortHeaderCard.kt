/*
 * Binds an EmptyModel header that carries no data. Only the look_rank_rule text view is registered
 * for clicks, not the whole header view.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.EmptyModel
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.member_text)
class SortHeaderCard(containerView: View) : MoreViewHolder<EmptyModel>(containerView) {
    private val context: Context = containerView.context

    override fun bindData(data: EmptyModel, payloads: List<Any>) {
        addOnClickListener(containerView.findViewById<AppCompatTextView>(R.id.look_rank_rule))
    }
}
