/*
 * Sets up the process when the application starts: it publishes itself as the static instance for
 * this module and for the utils library, loads the environment configs for BUNDLE_ID, and then
 * registers with ForegroundTracker's float-window registry. Push works in two steps:
 * initCloudChannel registers the device, and only after that succeeds does bindPushAccount tie the
 * current session user to it. The static notification list and onUserLogin let other code share
 * notification ids and drop the coterie cache when the user changes.
 */
package com.renrorel.german;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.renrorel.appconfig.ConfigManager;
import com.renrorel.german.store.SessionStore;
import com.renrorel.german.ui.login.UserInfo;
import com.renrorel.german.utils.AppUtilsKt;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The application's base: holds the running instance and the activity in front, loads the environment config of
 * the app's bundle, and connects the push channel (Aliyun push) to the logged-in user.
 */
public class BaseApp extends com.renrorel.utils.App {

    /**
     * Picks the environment set in ConfigManager.loadConfigs: 8737 is the domestic test set (test config first).
     */
    private static final int BUNDLE_ID = 8737;

    /**
     * Used when the manifest names no CHANNEL meta-data.
     */
    private static final String DEFAULT_CHANNEL = "official";

    public static BaseApp instance;

    private static final List<Integer> pendingNotifications = new ArrayList<>();

    public static BaseApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything that reads BaseApp.instance during the setup that follows finds
        // this object.
        instance = this;
        // The utils library's App (topActivity: set by ForegroundTracker on every resumed activity) reads its instance.
        com.renrorel.utils.App.Companion.setInstance(this);
        ConfigManager.INSTANCE.loadConfigs(this, BUNDLE_ID, false);
        ForegroundTracker.FloatWindowRegistry.register(this);
    }


    /**
     * The distribution channel, sent with every API request.
     */
    public String getChannel() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString gives null for a value that is not a string, such as a numeric
            // CHANNEL, so such a value also falls back to the default.
            if (info.metaData != null && info.metaData.getString("CHANNEL") != null) {
                return info.metaData.getString("CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return DEFAULT_CHANNEL;
    }

    /**
     * Ids of the notifications shown for messages that came while the app was away; opening the app from one of
     * them clears the list.
     */
    public static List<Integer> pendingNotifications() {
        // The same mutable list is returned every time; callers add ids to it and clear it
        // directly, with no locking here.
        return pendingNotifications;
    }

    /**
     * A new session starts: the space details cached so far were read as the previous user (or a visitor).
     */
    public static void onUserLogin() {
        // Drops every cached coterie, not only the previous user's.
        SingleCoterieCache.INSTANCE.clearCoteries();
    }

    /**
     * Registers this device with the push service, then binds the logged-in user to it.
     */
    public static void initCloudChannel(final Context context) {
        PushServiceFactory.init(context);
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.register(context, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                AppUtilsKt.logDebug("push", "init cloudchannel success " + response, false);
                // Binding happens only after registration succeeds; a failed registration is only
                // logged, and nothing retries it.
                bindPushAccount(context);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                AppUtilsKt.logDebug("push", "init cloudchannel failed " + errorCode + " " + errorMessage, false);
            }
        });
    }

    /**
     * The user id is both the account and the alias (logout removes the alias).
     */
    public static void bindPushAccount(Context context) {
        UserInfo user = SessionStore.INSTANCE.getUser();
        if (user == null) {
            // Without a logged-in user this does nothing, and a later call after login does the
            // binding.
            return;
        }
        // One callback serves both bind calls, so their log lines read alike.
        CommonCallback callback = new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                AppUtilsKt.logDebug("push", "bind " + response, false);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                AppUtilsKt.logDebug("push", "bind failed " + errorCode + " " + errorMessage, false);
            }
        };
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.bindAccount(user.getId(), callback);
        // bindAccount and addAlias are sent one after the other, without waiting for each other's
        // result.
        pushService.addAlias(user.getId(), callback);
    }
}
