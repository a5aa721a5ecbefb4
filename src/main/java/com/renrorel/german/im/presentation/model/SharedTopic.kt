/*
 * Serializable share of a topic, its circle and optional member ID.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class SharedTopic(
    val topic: IMTopic,
    val circle: IMTopicCoterie,
    val memberID: String? = ""
) : Serializable
