/*
 * Predicate that matches messages whose msgId equals the captured message's msgId.
 */
package com.renrorel.german.im.presentation.business

import com.renrorel.german.im.presentation.model.BaseViewMessage

internal class SameMsgIdFilter(private val baseViewMessage: BaseViewMessage) :
    (BaseViewMessage) -> Boolean {

    /**
     * == uses equals, so distinct objects with equal ids still match.
     */
    override fun invoke(viewMessage: BaseViewMessage): Boolean {
        return viewMessage.msgId == baseViewMessage.msgId
    }
}
