/*
 * Holds a live broadcast's title, cover and ids; only circleIdentifier can change after
 * construction.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class LiveMessage(
    val title: String,
    val cover: String,
    var circleIdentifier: String,
    val liveId: String
) : Serializable
