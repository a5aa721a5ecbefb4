package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

/**
 * A user named in a chat message's mention list (the remote extension's "mention" entry): no is the
 * IM account, id the user id, nickname as written after "@".
 */
@Keep
data class SmallUserInfo(
    var no: String? = null,
    var id: String? = null,
    var nickname: String? = null
) : Serializable
