// Stand-in for Tencent IMSDK (the served jar needs native code that cannot load on a JVM): com.tencent.imsdk.TIMManager.
package com.tencent.imsdk;

import android.content.Context;

public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores both arguments and returns 0; the real SDK initializes with them.
     */
    public int init(Context context, TIMSdkConfig config) {
        return 0;
    }

    public void login(String identifier, String userSig, TIMCallBack callback) {
        TimServer.get().login(identifier, userSig, callback);
    }

    public void logout(TIMCallBack callback) {
        TimServer.get().logout(callback);
    }

    /** 1 logged in, 3 logged out. */
    public int getLoginStatus() {
        // Never 2, the real SDK's logging-in status.
        return TimServer.get().loginStatus();
    }

    public String getLoginUser() {
        return TimServer.get().loginUser();
    }

    public void addMessageListener(TIMMessageListener listener) {
        TimServer.get().addMessageListener(listener);
    }

    public TIMUserConfig getUserConfig() {
        return TimServer.get().userConfig();
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(type, peer);
    }
}
