/*
 * Custom attachment that carries a recall payload, which may be null.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep
class ImRecallMessage(
    type: CustomMessageType,
    var recall: RecallMessage?
) : IMCustomAttachment(type)
