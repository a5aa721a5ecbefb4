/*
 * Serializable vote payload: circle and topic ids, a title and an option list, plus optional
 * message and tip text.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep 
data class VoteMessage(
        val circleIdentifier: String,
        val topicID: String,
        val message: String? = null,
        val title: String,
        val tipMessage: String? = null,
        val options: List<String>
) : Serializable
