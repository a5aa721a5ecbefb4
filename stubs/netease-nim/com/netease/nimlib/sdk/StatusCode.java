// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.StatusCode, the login status.
package com.netease.nimlib.sdk;

public enum StatusCode {
    UNLOGIN,
    LOGINED,
    KICKOUT,
    KICK_BY_OTHER_CLIENT,
    PWD_ERROR,
    FORBIDDEN
}
