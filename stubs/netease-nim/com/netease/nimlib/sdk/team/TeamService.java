// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.team.TeamService.
package com.netease.nimlib.sdk.team;

import java.util.List;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

public interface TeamService {
    /** The teams of this type the logged-in account is in. */
    InvocationFuture<List<Team>> queryTeamListByType(TeamTypeEnum type);

    InvocationFuture<Team> queryTeam(String teamId);

    Team queryTeamBlock(String teamId);

    InvocationFuture<List<TeamMember>> queryMemberList(String teamId);

    InvocationFuture<TeamMember> queryTeamMember(String teamId, String account);

    TeamMember queryTeamMemberBlock(String teamId, String account);

    /** The logged-in account's own message notification setting for the team. */
    InvocationFuture<Void> muteTeam(String teamId, TeamMessageNotifyTypeEnum notifyType);

    InvocationFuture<Void> muteTeamMember(String teamId, String account, boolean mute);

    InvocationFuture<Void> muteAllTeamMember(String teamId, boolean mute);
}
