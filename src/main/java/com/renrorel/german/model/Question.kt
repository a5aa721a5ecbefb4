/*
 * Serializable, immutable wrapper around a single question's text content.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class Question(
    val content: String
) : Serializable
