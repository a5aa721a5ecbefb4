/*
 * Custom attachment that carries a goods payload, which may be null.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep
class ImGoodsMessage(
    type: CustomMessageType,
    var goods: GoodsMessage?
) : IMCustomAttachment(type)
