/*
 * Serializable pair of an identifier and a local image path.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class SharedImage(
    val identifier: String,
    val imagePath: String
) : Serializable
