package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

/**
 * A punch image shared to a chat (like ImSharedTopicMessage); sharedImage is nullable, so handle a
 * missing payload.
 */
@Keep
class ImSharedImageMessage(
    type: CustomMessageType,
    var sharedImage: SharedImage?
) : IMCustomAttachment(type)
