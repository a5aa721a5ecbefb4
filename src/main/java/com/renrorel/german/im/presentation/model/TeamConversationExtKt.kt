/*
 * Fills a ViewConversation from a Team: basic fields come straight from the team, and, when
 * extServer parses to a NimTeamExt, identifier, avatar colour, space id, chat type and type come
 * from it.
 */
package com.renrorel.german.im.presentation.model

import android.graphics.Color
import com.google.gson.Gson
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.store.SessionStore
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum
import com.netease.nimlib.sdk.team.model.Team

fun ViewConversation.initByTeam(team: Team) {
    val ext: NimTeamExt? = Gson().fromJson<NimTeamExt>(team.extServer, NimTeamExt::class.java)
    this.id = team.id
    this.cName = team.name
    this.avatar = team.icon?:""
    isMute = team.isAllMute
    this.isMyTeam = team.isMyTeam
    this.messageNotify = team.messageNotifyType == TeamMessageNotifyTypeEnum.All
    if (ext == null) {
        // Member count leaves out one member, so a team of 5 gives 4; it is also set in this
        // branch because the branch returns early.
        this.memberCount = team.memberCount - 1
        return
    }
    this.identifier = ext.identifier
    this.avatarRound = try {
        Color.parseColor("#" + ext.color.begin_color)
    } catch (e1: Exception) {
        color(R.color.color_FFFFFF)
    }
    this.space_tid = ext.space_tid
    this.memberCount = team.memberCount - 1
    this.chat_type = ext.chat_type
    this.type = ext.type
    if (this.type == NimTeamExt.TeamType.C2C.get()) {
        ext.profile.forEach {
            // The profile whose accid equals the logged-in IM account becomes self; every other
            // profile overwrites c2, so with several others the last one wins.
            if (it.accid == SessionStore.imAccount) {
                this.self = it
            } else {
                this.c2 = it
            }
        }
    }
}
