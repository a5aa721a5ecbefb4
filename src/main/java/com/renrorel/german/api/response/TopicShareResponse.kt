/*
 * Holds one flag, topic_share; unlike its neighbours, it does not extend BaseResponse.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep

@Keep
class TopicShareResponse (
        val topic_share: Boolean
)
