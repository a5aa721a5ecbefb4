// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.util.NIMUtil.
package com.netease.nimlib.sdk.util;

import android.app.Application;
import android.content.Context;
import android.os.Build;

public class NIMUtil {
    /** True in the process named after the package (or when the platform does not tell). */
    public static boolean isMainProcess(Context context) {
        // Below API 28 no name is read, so every process counts as the main one; the SDK tells the
        // main process apart on older versions too.
        String name = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : null;
        return name == null || name.isEmpty() || name.equals(context.getPackageName());
    }
}
