/*
 * Pairs a notice type string with its ChatExpExtra payload for chat experience.
 */
package com.renrorel.german.im.presentation.event

import androidx.annotation.Keep

@Keep
class ChatExpNotice(val type: String, val extra: ChatExpExtra)
