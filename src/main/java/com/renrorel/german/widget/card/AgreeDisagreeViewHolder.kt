package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_apply_detail_agree_disagree)
class AgreeDisagreeViewHolder(containerView: View) : c_2<Long>(containerView) {
    /**
     * The Long value is unused. Both buttons go through b in the same order on every bind.
     */
    override fun a(data: Long, payloads: List<Any>) {
        b(a(ViewIds.Id.agree) as AppCompatTextView)
        b(a(ViewIds.Id.disagree) as AppCompatTextView)
    }
}
