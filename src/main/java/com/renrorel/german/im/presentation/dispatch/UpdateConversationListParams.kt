/*
 * Wraps a list of ViewConversation items; @Keep protects it from code shrinking.
 */
package com.renrorel.german.im.presentation.dispatch

import androidx.annotation.Keep
import com.renrorel.german.im.presentation.model.ViewConversation

@Keep
class UpdateConversationListParams(
  val conversationList: List<ViewConversation>
)
