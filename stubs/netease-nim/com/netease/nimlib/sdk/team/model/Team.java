// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.team.model.Team,
// a team (group) as the logged-in account sees it.
package com.netease.nimlib.sdk.team.model;

import java.io.Serializable;

import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;

public interface Team extends Serializable {
    String getId();

    String getName();

    String getIcon();

    TeamTypeEnum getType();

    String getExtServer();

    long getCreateTime();

    int getMemberCount();

    boolean isAllMute();

    boolean isMyTeam();

    TeamMessageNotifyTypeEnum getMessageNotifyType();
}
