/*
 * Serializable recall record: required user alice, optional bob and text.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class RecallMessage(
    val alice: RecallUser,
    val bob: RecallUser? = null,
    val text: String? = null
) : Serializable
