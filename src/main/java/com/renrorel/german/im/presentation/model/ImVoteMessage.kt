/*
 * Custom attachment that carries a vote payload, which may be null.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep
class ImVoteMessage(
    type: CustomMessageType,
    var vote: VoteMessage?
) : IMCustomAttachment(type)
