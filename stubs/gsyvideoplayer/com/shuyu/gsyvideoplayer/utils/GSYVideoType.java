// Stand-in for GSYVideoPlayer (not served by Maven Central; its players are native): com.shuyu.gsyvideoplayer.utils.GSYVideoType (kept; nothing is drawn).
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {
    public static final int SCREEN_TYPE_DEFAULT = 0;
    public static final int SCREEN_TYPE_FULL = 4;

    private static int showType = SCREEN_TYPE_DEFAULT;

    public static int getShowType() {
        return showType;
    }

    public static void setShowType(int type) {
        showType = type;
    }
}
