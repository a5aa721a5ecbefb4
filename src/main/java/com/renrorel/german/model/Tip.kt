/*
 * Models one tip: its id, tipper and texts are fixed, while outcome and the more flag, false by
 * default, can change.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.ui.login.UserInfo
import java.io.Serializable

@Keep
class Tip(
    val id: String,
    var outcome: Int,
    val tipper: UserInfo,
    val texts: List<TipsAttachment>,
    var more: Boolean = false
) : Serializable
