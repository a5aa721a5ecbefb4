/*
 * Binds a row holding agree and disagree text views, registering both through the holder's
 * addOnClickListener on every bind so taps are handled outside this holder.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_agree_disagree)
class AgreeDisagreeViewHolder(containerView: View) : MoreViewHolder<Long>(containerView) {
    override fun bindData(data: Long, payloads: List<Any>) {
        addOnClickListener(a(R.id.agree) as AppCompatTextView)
        addOnClickListener(a(R.id.disagree) as AppCompatTextView)
    }
}
