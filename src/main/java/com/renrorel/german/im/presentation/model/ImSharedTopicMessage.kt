/*
 * Custom attachment that carries a shared topic, which may be null.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep
class ImSharedTopicMessage(
    type: CustomMessageType,
    var sharedTopic: SharedTopic?
) : IMCustomAttachment(type)
