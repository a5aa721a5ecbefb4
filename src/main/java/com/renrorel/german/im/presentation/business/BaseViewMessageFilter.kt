/*
 * Type-check predicate: true only for BaseViewMessage instances, false for null and other types.
 */
package com.renrorel.german.im.presentation.business

import com.renrorel.german.im.presentation.model.BaseViewMessage

object BaseViewMessageFilter : (Any?) -> Boolean {
    override fun invoke(message: Any?): Boolean = message is BaseViewMessage
}
