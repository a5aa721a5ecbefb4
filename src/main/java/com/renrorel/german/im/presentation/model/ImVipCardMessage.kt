/*
 * Custom attachment that carries a VIP card payload, which may be null.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep
class ImVipCardMessage(
    type: CustomMessageType,
    var vipCard: VipCardMessage?,
) : IMCustomAttachment(type)
