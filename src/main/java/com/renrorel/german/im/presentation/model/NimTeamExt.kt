/*
 * Holds team extension data: a colour triple, identifier, type, space id, C2C profile list and
 * chat type. TeamType maps chat kinds to the strings c2c and all, and public, private and vip are
 * string constants.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep
class NimTeamExt {
    var color: TeamColor = TeamColor()
    var identifier = ""
    var type: String = ""
    var space_tid: String = ""
    var profile: ArrayList<NimC2CProfile> = ArrayList()
    var chat_type: String = ""

    @Keep
    enum class TeamType(val v: String) {
        C2C("c2c"),
        GROUP("all");

        private val value: String = v

        /**
         * Returns the same string as v.
         */
        fun get(): String {
            return value
        }
    }

    companion object {
        const val PUBLIC = "public"
        const val PRIVATE = "private"
        const val VIP = "vip"
    }

    @Keep
    class TeamColor {
        var end_color: String = ""
        var begin_color: String = ""
        var element_color: String = ""
    }
}
