/*
 * Holds one new message or a batch; the defaults (null and empty list) allow passing either alone.
 */
package com.renrorel.german.im.presentation.dispatch

import androidx.annotation.Keep
import com.renrorel.german.im.presentation.model.NimMessage

@Keep
data class ReceiveNewMessageParams(
  val message: NimMessage? = null,
  val messages: MutableList<NimMessage> = mutableListOf()
)
