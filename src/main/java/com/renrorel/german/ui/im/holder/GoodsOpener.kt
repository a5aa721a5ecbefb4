/*
 * Opens the goods detail screen for a shared goods message when invoked with a coterie detail.
 */
package com.renrorel.german.ui.im.holder

import com.renrorel.german.AppNavigator
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.im.presentation.model.GoodsMessage
import com.renrorel.german.ui.base.AppBaseActivity

class GoodsOpener(
    private val identifier: String,
    private val goods: GoodsMessage, private val listener: SharedMessageClickListener
) :
    (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) = openGoods(coterieDetail)

    private fun openGoods(coterieDetail: CoterieDetailResponse) {
        // The goods id and circle identifier both come from the message. The activity comes from
        // the holder's peekContext() and must be an AppBaseActivity.
        AppNavigator.openGoodsDetail(
            listener.holder.peekContext() as AppBaseActivity,
            goods.goodsID,
            goods.circleIdentifier
        )
    }
}
