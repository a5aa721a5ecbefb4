/*
 * Routes a loaded coterie detail to one of two screens. If the detail has a me entry, it opens the
 * member detail screen for vipIdentifier; otherwise it opens the preview screen with the whole
 * detail.
 */
package com.renrorel.german.ui.im.holder

import android.app.Activity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity

class CoterieDetailShower(
    private val act: Activity,
    private val listener: SharedMessageClickListener,
    private val vipIdentifier: String
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) = showCoterieDetail(coterieDetail)

    private fun showCoterieDetail(coterieDetail: CoterieDetailResponse) {
        // Only the presence of me matters here; its contents are not inspected.
        if (coterieDetail.me != null) {
            MemberDetailActivity.start(act, vipIdentifier)
        } else {
            NewCoteriePreviewActivity.start(act, coterieDetail)
        }
    }
}
