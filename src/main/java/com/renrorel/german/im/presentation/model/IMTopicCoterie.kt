/*
 * Identifies a coterie by id, identifier and name, all required non-null strings.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class IMTopicCoterie (
        val id: String,
        val identifier: String,
        val name: String
): Serializable
