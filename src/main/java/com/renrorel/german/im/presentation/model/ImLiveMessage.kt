/*
 * Custom attachment that carries a live payload, which may be null.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep
class ImLiveMessage(
    type: CustomMessageType,
    var live: LiveMessage?
) : IMCustomAttachment(type)
