/*
 * Same check: yields true just for BaseViewMessage values, while null gives false.
 */
package com.renrorel.german.im.presentation.business

import com.renrorel.german.im.presentation.model.BaseViewMessage

object BaseViewMessageFilterD : (Any?) -> Boolean {
    override fun invoke(message: Any?): Boolean = message is BaseViewMessage
}
