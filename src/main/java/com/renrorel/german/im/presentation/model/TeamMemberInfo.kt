/*
 * Builds a display model of one team member from an optional team-member record and an optional
 * user record. Fields start at defaults, then the team record fills them; the user record is
 * applied after it, so its nickname, avatar, id, role, level and vip win when both are given.
 */
package com.renrorel.german.im.presentation.model

import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.login.UserInfo
import com.netease.nimlib.sdk.team.model.TeamMember

class TeamMemberInfo constructor(
    profile: TeamMember? = null,
    user: UserInfo? = null,
) {
    private var teamId = ""
    private var account = ""
    var nickname = ""
        private set
    private var muted = false
    var inTeam = false
        private set
    private var joinTime = 0L
    var userId = ""
        private set
    var avatarUrl = ""
        private set
    var role = UserRole.member
        private set
    var level: Int = -1
        private set
    private var vip: Boolean = false

    init {
        profile?.let {
            teamId = it.tid
            account = it.account
            // Names over 12 characters keep their first 12 plus "...", so a 20-character name
            // shows as 15 characters.
            nickname = if (it.teamNick.length > 12) {
                it.teamNick.substring(0, 12) + "..."
            } else {
                it.teamNick
            }
            muted = it.isMute
            inTeam = it.isInTeam
            joinTime = it.joinTime
            // Extension values of another type than expected fall back to defaults.
            avatarUrl = (it.extension["avatar_url"] as? String) ?: ""
            userId = (it.extension["id"] as? String) ?: ""
            // Missing or unrecognized role strings map to member.
            role = when (it.extension["role"] as? String) {
                "member" -> UserRole.member
                "co_admin" -> UserRole.co_admin
                "admin" -> UserRole.admin
                else -> UserRole.member
            }

            // -1 remains when no Int is stored under "level".
            level = (it.extension["level"] as? Int) ?: -1
            vip = (it.extension["is_vip"] as? Boolean) ?: false
        }

        user?.let {
            nickname = if (it.nickname.length > 12) {
                it.nickname.substring(0, 12) + "..."
            } else {
                it.nickname
            }
            avatarUrl = it.avatar.url
            userId = it.id
            // A null role falls back to member.
            role = it.role ?: UserRole.member

            level = it.level
            vip = it.is_vip
        }
    }

    fun isMuted() = muted
    val isInTeam get() = inTeam
    val isVip get() = vip
    fun isVipVisible() = vip
    val avatar get() = avatarUrl
}
