// Stand-in for the Aliyun VOD player (not served by Maven Central, and native): com.aliyun.player.AliPlayerFactory.
package com.aliyun.player;

import android.content.Context;

public class AliPlayerFactory {
    public static AliPlayer createAliPlayer(Context context) {
        return new AliPlayer(context);
    }
}
