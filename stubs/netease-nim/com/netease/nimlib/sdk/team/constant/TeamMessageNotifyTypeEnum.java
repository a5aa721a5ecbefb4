// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum.
package com.netease.nimlib.sdk.team.constant;

public enum TeamMessageNotifyTypeEnum {
    /**
     * The SDK also has Manager.
     */
    All, Mute
}
