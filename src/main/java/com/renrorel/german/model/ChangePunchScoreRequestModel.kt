/*
 * Serializable request data for changing a score: id and content are required, while score and
 * audio are optional.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class ChangePunchScoreRequestModel(
    val id: String,
    val score: String? = null,
    val content: String,
    val audio: Map<String, String>? = null
) : Serializable
