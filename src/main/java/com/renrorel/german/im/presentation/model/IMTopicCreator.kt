/*
 * Holds a topic creator's id, nickname and avatar URL as one Serializable value.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class IMTopicCreator(
    val id: String,
    val nickname: String,
    val avatar_url: String
) : Serializable
