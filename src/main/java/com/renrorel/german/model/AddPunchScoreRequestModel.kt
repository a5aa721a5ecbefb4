/*
 * Serializable request model: id and content are required, type defaults to check_in_note, and
 * score and audio default to null.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class AddPunchScoreRequestModel(
        val id: String,
        val type: String = "check_in_note",
        val score: String? = null,
        val content: String,
        val audio: Map<String, String>? = null
): Serializable
