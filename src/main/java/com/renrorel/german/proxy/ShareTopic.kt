/*
 * Carries a coterie and topic, with an optional topicImage string and thumbnail bytes.
 */
package com.renrorel.german.proxy

import androidx.annotation.Keep
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Topic

@Keep
data class ShareTopic(
    val coterie: Coterie,
    val topic: Topic,
    val topicImage: String? = null,
    val thumb: ByteArray? = null
)
