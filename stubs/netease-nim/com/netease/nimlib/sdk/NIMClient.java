// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.NIMClient. The services
// it hands out run against an in-memory IM server shared by the whole process (NimServer).
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.standin.NimServer;

public class NIMClient {
    /** A non-null loginInfo logs that account in automatically, as the SDK does at start-up. */
    public static void init(Context context, LoginInfo loginInfo, SDKOptions options) {
        NimServer.get().init(context, loginInfo, options);
    }

    public static <T> T getService(Class<T> clazz) {
        return NimServer.get().service(clazz);
    }

    public static StatusCode getStatus() {
        return NimServer.get().status();
    }
}
