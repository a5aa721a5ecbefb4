// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.team.constant.TeamAllMuteModeEnum.
package com.netease.nimlib.sdk.team.constant;

public enum TeamAllMuteModeEnum {
    /**
     * The SDK also has MuteALL.
     */
    Cancel, MuteNormal
}
