// Stand-in for org.android.spdy.spduLog, the logger bundled with Aliyun push (not served by Maven Central).
package org.android.spdy;

import android.util.Log;

public class spduLog {
    public static void Logd(String tag, String msg) {
        Log.d(tag, msg);
    }
}
