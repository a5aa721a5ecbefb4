/*
 * Serializable pair of a message id and a group id, kept from shrinking.
 */
package com.renrorel.german.ui.im.holder

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class MentionMessage(val messageID: String, val groupID: String) : Serializable
