package com.renrorel.german.widget.card

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.AppResources.ViewIds
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_apply_detail_message_reply_item)
class ApplyDetailReplyViewHolder(containerView: View) : c_2<String>(containerView) {
    override fun a(data: String, payloads: List<Any>) {
        // The text is not bound here; only the button is wired for clicks, so the layout's own
        // text shows.
        b(a().findViewById<AppCompatTextView>(ViewIds.button))
    }
}
