/*
 * Pairs a message id with a BaseViewMessage, exposing only the message publicly.
 */
package com.renrorel.german.im.presentation.dispatch

import com.renrorel.german.im.presentation.model.BaseViewMessage

class MsgIdMessageParams(private val msgId: String, val message: BaseViewMessage)
