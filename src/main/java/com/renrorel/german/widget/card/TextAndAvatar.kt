/*
 * Serializable text and avatar string pair, enabled unless isEnable is false.
 */
package com.renrorel.german.widget.card

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class TextAndAvatar(val text: String, val avatar: String, val isEnable: Boolean = true) : Serializable
