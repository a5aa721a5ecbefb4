/*
 * Chat peer profile whose fields can be read from outside but are set only inside the class.
 */
package com.renrorel.german.im.presentation.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class NimC2CProfile : Serializable {
    var accid: String = ""
        private set

    var nick: String = ""
        private set

    /**
     * The public avatarUrl property exposes this field read-only.
     */
    private var avatar_url: String = ""
    val avatarUrl: String
        get() = avatar_url

    var id: String = ""
        private set

    /**
     * Gson maps the JSON key is_vip onto this property.
     */
    @SerializedName("is_vip")
    var isVip: Boolean = false
        private set
}
