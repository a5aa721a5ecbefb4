/*
 * Pinned notice row that hands all drawing and click handling to NoticeLinearLayout, passing it
 * the notice plus three values injected into the holder.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.model.Notices
import com.renrorel.german.widget.NoticeLinearLayout
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_view_notice_pin)
class NoticePinHolder(containerView: View) : MoreViewHolder<Notices>(containerView) {

    /**
     * The defaults (empty identifiers, clickable true) stay in effect unless a value is injected
     * under these keys.
     */
    @field:MoreInject("identifier")
    private var identifier: String = ""

    @field:MoreInject("partitionID")
    private var partitionId: String = ""

    @field:MoreInject("clickAble")
    private var clickable: Boolean = true

    override fun bindData(data: Notices, payloads: List<Any>) {
        containerView.findViewById<NoticeLinearLayout>(R.id.noticeLL)
                .bind(data, identifier, partitionId, clickable)
    }
}
