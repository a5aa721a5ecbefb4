/*
 * Opens the goods detail page for the message's goods id and circle identifier when a coterie
 * detail response arrives.
 */
package com.renrorel.german.ui.im.holder

import com.renrorel.german.AppNavigator
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.im.presentation.model.GoodsMessage
import com.renrorel.german.ui.base.AppBaseActivity

class GoodsDetailHandler(
    val identifier: String,
    val message: GoodsMessage, val listener: MessageClickListener
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(detail: CoterieDetailResponse) {
        // holder.context must be an AppBaseActivity, or the cast throws.
        AppNavigator.openGoodsDetail(
            listener.holder.context as AppBaseActivity,
            message.goodsID,
            message.circleIdentifier
        )
    }
}
