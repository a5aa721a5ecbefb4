/*
 * Opens the member page for vipIdentifier when the coterie detail has a me entry, and otherwise
 * the coterie preview built from that detail.
 */
package com.renrorel.german.ui.im.holder

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity

class VipDetailHandler(
    val activity: AppCompatActivity, val listener: MessageClickListener,
    val vipIdentifier: String
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(detial: CoterieDetailResponse) {
        val coterieDetail = detial
        val member = coterieDetail.me
        // Both branches start their screen from activity, not from the listener's holder.
        if (member != null) {
            MemberDetailActivity.start(activity, vipIdentifier)
        } else {
            listener.holder.let { NewCoteriePreviewActivity.start(activity, coterieDetail) }
        }
    }
}
