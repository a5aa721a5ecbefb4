// Stand-in for Tencent IMSDK (the served jar needs native code that cannot load on a JVM): com.tencent.imsdk.TIMUserConfig, the logged-in user's settings and listeners.
package com.tencent.imsdk;

public class TIMUserConfig {
    private final TIMGroupSettings groupSettings = new TIMGroupSettings();
    private TIMGroupEventListener groupEventListener;
    private TIMUserStatusListener userStatusListener;

    public TIMGroupSettings getGroupSettings() {
        return groupSettings;
    }

    public TIMUserConfig setGroupEventListener(TIMGroupEventListener listener) {
        groupEventListener = listener;
        return this;
    }

    public TIMGroupEventListener getGroupEventListener() {
        return groupEventListener;
    }

    public TIMUserConfig setUserStatusListener(TIMUserStatusListener listener) {
        userStatusListener = listener;
        return this;
    }

    public TIMUserStatusListener getUserStatusListener() {
        return userStatusListener;
    }
}
