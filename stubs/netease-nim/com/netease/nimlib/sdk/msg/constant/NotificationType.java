// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.msg.constant.NotificationType.
package com.netease.nimlib.sdk.msg.constant;

public enum NotificationType {
    /**
     * Only three; the SDK's NotificationType has more, such as DismissTeam and LeaveTeam.
     */
    InviteMember, KickMember, UpdateTeam
}
