/*
 * Writes a BlockStr message into tv_notice_blocked on each bind. No click listener is registered
 * for this row.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.BlockStr
import com.werb.library.MoreViewHolder

class NoticeBlockedHolder(containerView: View) : MoreViewHolder<BlockStr>(containerView) {

    override fun bindData(data: BlockStr, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.tv_notice_blocked).text = data.msg
    }
}
