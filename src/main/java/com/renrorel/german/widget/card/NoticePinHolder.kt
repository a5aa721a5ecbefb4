package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.model.Notices
import com.renrorel.german.widget.NoticeLinearLayout
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_view_notice_pin)
class NoticePinHolder(containerView: View) : c_2<Notices>(containerView) {

    /**
     * Injected from the adapter under the key "identifier"; stays empty if the adapter never
     * supplies it.
     */
    @field:com.werb.library.b.a_2(a = "identifier")
    private var identifier: String = ""

    @field:com.werb.library.b.a_2(a = "partitionID")
    private var partitionId: String = ""

    /**
     * Defaults to true, so pinned notices stay clickable unless the adapter passes false.
     */
    @field:com.werb.library.b.a_2(a = "clickAble")
    private var clickable: Boolean = true

    override fun a(data: Notices, payloads: List<Any>) {
        a().findViewById<NoticeLinearLayout>(ViewIds.noticeLL)
                .bind(data, identifier, partitionId, clickable)
    }
}
