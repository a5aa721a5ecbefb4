// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.team.TeamServiceObserver.
package com.netease.nimlib.sdk.team;

import java.util.List;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.team.model.Team;

public interface TeamServiceObserver {
    void observeTeamUpdate(Observer<List<Team>> observer, boolean register);

    void observeTeamRemove(Observer<Team> observer, boolean register);
}
