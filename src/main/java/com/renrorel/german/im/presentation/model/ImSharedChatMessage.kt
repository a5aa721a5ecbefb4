/*
 * Custom attachment that carries a shared group chat, which may be null.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep
class ImSharedChatMessage(
    type: CustomMessageType,
    var sharedPublicGroupChat: IMSharedChat?
) : IMCustomAttachment(type)
