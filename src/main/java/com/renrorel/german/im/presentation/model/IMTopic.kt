package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

/**
 * 话题
 */
@Keep
data class IMTopic(
        val id:String,
        val text:String?,
        val attachment: IMAttachment?,
        val creator: IMTopicCreator,
        val topic_type:String
): Serializable
