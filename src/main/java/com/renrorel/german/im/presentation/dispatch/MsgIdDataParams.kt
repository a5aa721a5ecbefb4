/*
 * Pairs a message id string with a BaseViewMessage as one dispatch parameter.
 */
package com.renrorel.german.im.presentation.dispatch

import com.renrorel.german.im.presentation.model.BaseViewMessage

class MsgIdDataParams(val msgId: String, val data: BaseViewMessage)
