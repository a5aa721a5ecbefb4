// Stand-in for Aliyun mobile push (alicloud-android-push, not served by Maven Central): com.alibaba.sdk.android.push.CloudPushService.
// No push server is reached: registering gives this device an id made from the app's context, and
// binding an account or alias always succeeds. Callbacks run on the main looper.
package com.alibaba.sdk.android.push;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class CloudPushService {
    private volatile String deviceId = "";
    private volatile String account;
    private volatile String alias;

    /** Empty until register has answered. */
    public String getDeviceId() {
        return deviceId;
    }

    public void register(Context context, final CommonCallback callback) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = context.getPackageName() + ":" + androidId;
        deviceId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        answer(callback, deviceId);
    }

    public void bindAccount(String account, CommonCallback callback) {
        this.account = account;
        answer(callback, "success");
    }

    public void addAlias(String alias, CommonCallback callback) {
        // Keeps one alias here, replacing the previous one, while the SDK lets a device hold
        // several aliases.
        this.alias = alias;
        answer(callback, "success");
    }

    public void removeAlias(String alias, CommonCallback callback) {
        if (alias == null || alias.equals(this.alias)) {
            this.alias = null;
        }
        answer(callback, "success");
    }

    private static void answer(final CommonCallback callback, final String response) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(response));
        }
    }
}
