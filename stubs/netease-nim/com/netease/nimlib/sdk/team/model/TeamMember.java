// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.team.model.TeamMember.
package com.netease.nimlib.sdk.team.model;

import java.io.Serializable;
import java.util.Map;

public interface TeamMember extends Serializable {
    String getTid();

    String getAccount();

    String getTeamNick();

    boolean isMute();

    boolean isInTeam();

    long getJoinTime();

    Map<String, Object> getExtension();
}
