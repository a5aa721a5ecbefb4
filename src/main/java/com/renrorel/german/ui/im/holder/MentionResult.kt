/*
 * Holds the mentioned users plus shared constants. Both key functions return "mention" and the
 * prefix is "@", and their setters are private.
 */
package com.renrorel.german.ui.im.holder

import androidx.annotation.Keep
import com.renrorel.german.im.presentation.model.SmallUserInfo

@Keep
class MentionResult {
    var users: List<SmallUserInfo>? = null

    companion object {
        var mention = "mention"
            private set
        var at = "@"
            private set

        fun mentionKey() = mention
        fun remoteExKey() = mention
        fun mentionPrefix() = at
    }
}
