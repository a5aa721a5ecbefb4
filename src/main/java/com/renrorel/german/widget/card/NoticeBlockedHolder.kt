package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.ViewIds
import com.renrorel.german.model.BlockStr
import com.werb.library.c_2

class NoticeBlockedHolder(containerView: View) : c_2<BlockStr>(containerView) {

    /**
     * Only the blocked-notice message is set. Nothing else changes per bind.
     */
    override fun a(data: BlockStr, payloads: List<Any>) {
        a().findViewById<AppCompatTextView>(ViewIds.tv_notice_blocked).text = data.msg
    }
}
